/*
 * Draws the channel search panel as one lazy-list item; the query is read from and written to
 * shared mutable state, so typing recomposes whatever reads searchText.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class PhoneSearchItem(
    private val searchResults: List<TvChannelItem>,
    private val displayChannels: List<TvChannelItem>,
    private val onChannelClick: (TvChannelItem) -> Unit,
    private val searchText: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // The change lambda is remembered once and reused on each recomposition; previews show at
        // most the first seven results.
        DxssChannelSearchPanel(
            query = searchText.value,
            onQueryChange = remember { { text: String -> searchText.value = text } },
            previewFavorites = searchResults.take(7),
            visibleCount = displayChannels.size,
            onChannelClick = onChannelClick,
        )
    }
}
