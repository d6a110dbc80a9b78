/*
 * Pairs a channel name and stream ID with a direct source plus backup stream IDs and URLs.
 */
package com.pridedor.nodisktv

internal data class DxssChannelCandidate(
    val name: String,
    val streamId: String,
    val directSource: String,
    val backupStreamIds: List<String>,
    val backupUrls: List<String>,
)
