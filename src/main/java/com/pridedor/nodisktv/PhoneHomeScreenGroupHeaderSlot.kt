/*
 * Draws one group's expandable header, whose expanded flag lives in a shared snapshot map keyed by
 * group key.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class PhoneHomeScreenGroupHeaderSlot(
    private val expandedGroups: SnapshotStateMap<String, Boolean>,
    private val group: DxssChannelGroup
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // A group missing from the map counts as collapsed.
        val isExpanded = expandedGroups[group.key] ?: false
        // Rekeyed on isExpanded so each click stores the opposite of the flag it was built with.
        val onExpandClick: () -> Unit = remember(group, isExpanded) {
            { expandedGroups[group.key] = !isExpanded }
        }
        DxssExpandableGroupHeader(
            group = group,
            expanded = isExpanded,
            onClick = onExpandClick
        )
    }
}
