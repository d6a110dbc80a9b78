/*
 * Draws a right-aligned column of three round, translucent buttons: one opens the quality dialog,
 * one cycles the video resize mode, and one flips the landscape flag. The buttons only write to
 * the MutableState holders passed in, so any composable reading those holders reacts on its next
 * recomposition. Every click also sets showOverlayButtons to true and calls hideSystemUi, so the
 * overlay stays visible while the system bars are hidden again.
 */
package com.pridedor.nodisktv

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * Holds references to state owned by the caller and creates none itself, so instances built with
 * the same holders control the same values.
 */
internal class OverlayButtonsColumn(
    private val activity: Activity?,
    private val resizeMode: MutableIntState,
    private val isLandscape: MutableState<Boolean>,
    private val showQualityDialog: MutableState<Boolean>,
    private val showOverlayButtons: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Alpha 0x55 is 85 of 255, about one third opacity, behind the white icons.
        val controlBackground: Color = Color(0x55000000)
        val buttonSize = 56.dp

        Column(
            horizontalAlignment = Alignment.End
        ) {
            // Each click lambda is remembered with its listed keys, so the same lambda instance is
            // reused across recompositions until a key changes.
            IconButton(
                onClick = remember(activity) {
                    {
                        // Sets the flag rather than toggling it, so repeated clicks keep the
                        // dialog requested.
                        showQualityDialog.value = true
                        showOverlayButtons.value = true
                        hideSystemUi(activity)
                    }
                },
                modifier = Modifier
                    .size(buttonSize)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Settings, contentDescription = null, tint = Color.White)
            }
            IconButton(
                onClick = remember(resizeMode, activity) {
                    {
                        // Cycles fit -> zoom -> fill -> fit. Any mode outside the cycle, such as
                        // fixed width, goes to fill and rejoins the cycle from there.
                        resizeMode.intValue = when (resizeMode.intValue) {
                            // Zoom has no branch of its own; it reaches fill through the else
                            // branch.
                            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                            else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        }
                        showOverlayButtons.value = true
                        hideSystemUi(activity)
                    }
                },
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(buttonSize)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Menu, contentDescription = null, tint = Color.White)
            }
            IconButton(
                onClick = remember(isLandscape, activity) {
                    {
                        // Only flips the shared flag; this button changes no orientation itself.
                        isLandscape.value = !isLandscape.value
                        showOverlayButtons.value = true
                        hideSystemUi(activity)
                    }
                },
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(buttonSize)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
            }
        }
    }
}
