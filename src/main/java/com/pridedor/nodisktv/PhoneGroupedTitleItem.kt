/*
 * Draws the title above the grouped channel library as one lazy-list item, showing the query and
 * the number of groups.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PhoneGroupedTitleItem(
    private val normalizedQuery: String,
    private val groupedChannels: List<DxssChannelGroup>,
    private val displayChannels: List<TvChannelItem>,
    private val searchResults: List<TvChannelItem>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // A blank query counts every display channel as visible; any other query counts only
        // search results, so a query with 3 results shows 3.
        DxssGroupedLibraryTitle(
            query = normalizedQuery,
            groupCount = groupedChannels.size,
            visibleCount = if (normalizedQuery.isBlank()) displayChannels.size else searchResults.size,
        )
    }
}
