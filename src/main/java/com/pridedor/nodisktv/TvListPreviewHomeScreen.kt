/*
 * Draws the TV home: a lazy channel list taking 45% of the width beside a 55% panel that describes
 * one channel, or a loading indicator in place of both. One MutableState holding the focused
 * channel is created here and passed to TvItemContent, which renders each row. The panel reads the
 * same state, so any write to it changes the preview. TvDropdownChannelRow is a single row that
 * calls onFocus when it gains focus and onClick when clicked, and styles itself from the isFocused
 * flag it is given.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * TV home: the channel list on one side, the focused channel on the other. Moving the D-pad
 * focus over a row previews it; selecting a row or "شاهد الآن" opens it.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun TvListPreviewHomeScreen(
    channels: List<TvChannelItem>,
    isLoading: Boolean,
    onOpenTelegram: () -> Unit,
    onChannelClick: (TvChannelItem) -> Unit
) {
    // Remembered without keys, so the first channel is taken only once, at first composition;
    // later changes to the list do not reset it.
    val focusedChannel: MutableState<TvChannelItem?> = remember { mutableStateOf(channels.firstOrNull()) }
    // A new TvItemContent is made only when the list object or the click callback changes.
    // focusedChannel is the same holder on every recomposition, so rows and the preview always
    // share it.
    val tvItemContent = remember(channels, focusedChannel, onChannelClick) {
        TvItemContent(channels, focusedChannel, onChannelClick)
    }
    // Until a row is focused, or when the list was still empty at first, the first channel shows.
    val previewChannel = focusedChannel.value ?: channels.firstOrNull()

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // While loading, the early return skips both panes, including the Telegram button.
        if (isLoading) {
            DxssLoadingState()
            return@Surface
        }
        Row(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            LazyColumn(
                modifier = Modifier
                    .weight(0.45f)
                    .fillMaxHeight(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The key and content-type functions let the lazy list match rows to channels when
                // the list changes. The cast to (Int) -> Any is what the function's UNCHECKED_CAST
                // suppression covers.
                items(
                    count = channels.size,
                    key = TvItemKeys(TvItemNoKey, channels) as (Int) -> Any,
                    contentType = TvItemContentTypes(TvItemNoKey, channels)
                ) { index ->
                    with(tvItemContent) { invoke(index) }
                }
            }
            Spacer(modifier = Modifier.width(24.dp))
            Column(
                modifier = Modifier
                    .weight(0.55f)
                    .fillMaxHeight()
                    .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(20.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center
            ) {
                // Reached only with an empty list and no focused channel held.
                if (previewChannel == null) {
                    Text("لا توجد قنوات")
                } else {
                    Text(
                        text = previewChannel.name,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold
                    )
                    if (previewChannel.category.isNotBlank()) {
                        Text(
                            text = previewChannel.category,
                            color = Color.White.copy(alpha = 0.7f)
                        )
                    }
                    // Items built with the default empty serverLabel skip this line.
                    if (previewChannel.serverLabel.isNotBlank()) {
                        Text(
                            text = previewChannel.serverLabel,
                            color = MaterialTheme.colorScheme.secondary
                        )
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    // Opens the previewed channel: the focused one, or the first channel when
                    // nothing is focused yet.
                    Button(onClick = { onChannelClick(previewChannel) }) {
                        Text("شاهد الآن")
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Placed outside the if/else, so it shows even when the list is empty.
                OutlinedButton(onClick = onOpenTelegram) {
                    Text("انضم إلى تيليجرام")
                }
            }
        }
    }
}

@Composable
fun TvDropdownChannelRow(
    item: TvChannelItem,
    isFocused: Boolean,
    onFocus: () -> Unit,
    onClick: () -> Unit
) {
    // Clip comes before background so the highlight fill takes the rounded shape. onFocusChanged
    // sits before clickable so it sees the focus of the clickable's own focus target. Padding
    // comes after clickable, so the padded area is part of the click and focus bounds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.25f)
                else MaterialTheme.colorScheme.surface
            )
            .onFocusChanged { if (it.isFocused) onFocus() }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the name all the width the server label leaves free, so a long name is
        // cut with an ellipsis instead of pushing the label off the row.
        Text(
            text = item.name,
            modifier = Modifier.weight(1f),
            color = if (isFocused) MaterialTheme.colorScheme.primary else Color.White,
            fontWeight = if (isFocused) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (item.serverLabel.isNotBlank()) {
            Text(
                text = item.serverLabel,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.secondary
            )
        }
    }
}
