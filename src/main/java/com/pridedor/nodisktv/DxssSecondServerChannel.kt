/*
 * Holds one channel's name, stream id and URL, with defaults for icon and category.
 */
package com.pridedor.nodisktv

data class DxssSecondServerChannel(
    val name: String,
    val streamId: String,
    val url: String,
    val icon: String = "",
    val category: String = "السيرفر الثاني"
)
