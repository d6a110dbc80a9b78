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

/**
 * Three round buttons, right-aligned, for quality, resize mode and orientation. Every click also
 * keeps the overlay shown and hides the system UI again.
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
        // Alpha 0x55 is 85/255, so the buttons sit on roughly 33% black.
        val controlBackground: Color = Color(0x55000000)
        val width = 56.dp

        Column(
            horizontalAlignment = Alignment.End
        ) {
            IconButton(
                onClick = remember(this@OverlayButtonsColumn.activity) {
                    {
                        // Opens the quality dialog; the overlay stays up behind it.
                        this@OverlayButtonsColumn.showQualityDialog.value = true
                        this@OverlayButtonsColumn.showOverlayButtons.value = true
                        hideSystemUi(this@OverlayButtonsColumn.activity)
                    }
                },
                modifier = Modifier
                    .size(width)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Settings, contentDescription = null, tint = Color.White)
            }
            IconButton(
                onClick = remember(this@OverlayButtonsColumn.resizeMode, this@OverlayButtonsColumn.activity) {
                    {
                        // Any value outside the cycle, such as 1, goes to 3 and rejoins the cycle
                        // from there.
                        val i2: Int = this@OverlayButtonsColumn.resizeMode.intValue
                        // Cycles resize mode 0 -> 4 -> 3 -> 0
                        this@OverlayButtonsColumn.resizeMode.intValue = if (i2 != 0) if (i2 != 3) 3 else 0 else 4
                        this@OverlayButtonsColumn.showOverlayButtons.value = true
                        hideSystemUi(this@OverlayButtonsColumn.activity)
                    }
                },
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(width)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Menu, contentDescription = null, tint = Color.White)
            }
            IconButton(
                onClick = remember(this@OverlayButtonsColumn.isLandscape, this@OverlayButtonsColumn.activity) {
                    {
                        // Only the flag is flipped here; the icon does not change with it.
                        this@OverlayButtonsColumn.isLandscape.value = !this@OverlayButtonsColumn.isLandscape.value
                        this@OverlayButtonsColumn.showOverlayButtons.value = true
                        hideSystemUi(this@OverlayButtonsColumn.activity)
                    }
                },
                modifier = Modifier
                    .padding(top = 12.dp)
                    .size(width)
                    .background(controlBackground, CircleShape)
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
            }
        }
    }
}
