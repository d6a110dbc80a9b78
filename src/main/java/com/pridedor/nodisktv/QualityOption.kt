/*
 * Pairs a display label with a maximum bitrate that may be null.
 */
package com.pridedor.nodisktv

data class QualityOption(
    val label: String,
    val maxBitrate: Int?
)
