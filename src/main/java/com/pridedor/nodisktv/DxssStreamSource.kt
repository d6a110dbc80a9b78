/*
 * Pairs a label with a stream URL; the stream id is nullable and defaults to null.
 */
package com.pridedor.nodisktv

data class DxssStreamSource(
    val label: String,
    val url: String,
    val streamId: String? = null
)
