package com.pridedor.nodisktv

/**
 * One channel of the list; second-server items carry the server label and the true flag.
 */
data class TvChannelItem(
    val name: String,
    val streamId: String,
    val streamIcon: String,
    val serverLabel: String = "",
    val isSecondServer: Boolean = false,
    val category: String = ""
)
