/*
 * Bundles TvChannelItem entries under a key, title and subtitle, with an accent Color.
 */
package com.pridedor.nodisktv

import androidx.compose.ui.graphics.Color

internal data class DxssChannelGroup(
    val key: String,
    val title: String,
    val subtitle: String,
    val channels: List<TvChannelItem>,
    val accentColor: Color,
)
