/*
 * A channel name and URL visible only inside this file, with default category and empty stream id.
 */
package com.pridedor.nodisktv

private data class DxssSecondarySportsChannel(
    val name: String,
    val url: String,
    val category: String = "السيرفر الثاني",
    val streamId: String = ""
)
