package com.pridedor.nodisktv

/**
 * Pairs a label with a bitrate that may be null.
 */
private data class QualityOption(
    val label: String,
    val maxBitrate: Int?
)
