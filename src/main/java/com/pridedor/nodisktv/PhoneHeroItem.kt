/*
 * Draws the compact hero as one lazy-list item, passing the onOpenTelegram callback on unchanged.
 */
package com.pridedor.nodisktv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class PhoneHeroItem(
    private val onOpenTelegram: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        DxssCompactHero(onOpenTelegram = onOpenTelegram)
    }
}
