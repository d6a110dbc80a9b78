/*
 * Shows a TV or phone home screen and, after a channel is picked, a community dialog for it.
 * Joining closes the dialog and opens Telegram; continuing closes it and passes the ad callback a
 * step that navigates to the player with the URL-encoded stream id. Selection and dialog
 * visibility live in caller-owned MutableState, which the screens, the dialog and the helper
 * methods all share.
 */
package com.pridedor.nodisktv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class RootNavigationContent(
    private val isTvMode: Boolean,
    private val channels: SnapshotStateList<TvChannelItem>,
    private val isLoading: Boolean,
    private val onOpenTelegram: () -> Unit,
    private val onShowAdThenContinue: (() -> Unit) -> Unit,
    private val navController: NavHostController,
    private val isWaitingForAd: Boolean,
    private val selectedChannelState: MutableState<TvChannelItem?>,
    private val showCommunityDialogState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // A tap records the channel, then raises the dialog flag; together these satisfy the
            // dialog condition below.
            val onChannelSelected = remember {
                { channel: TvChannelItem ->
                    selectedChannelState.value = channel
                    showCommunityDialogState.value = true
                }
            }

            if (isTvMode) {
                TvListPreviewHomeScreen(
                    channels = channels,
                    isLoading = isLoading,
                    onOpenTelegram = onOpenTelegram,
                    onChannelClick = onChannelSelected
                )
            } else {
                PhoneHomeScreen(
                    channels = channels,
                    isLoading = isLoading,
                    onOpenTelegram = onOpenTelegram,
                    onChannelClick = onChannelSelected
                )
            }

            // Both must hold: the flag alone, with no selection, shows no dialog.
            if (showCommunityDialogState.value && selectedChannelState.value != null) {
                val selectedChannel = selectedChannelState.value
                // A null name becomes an empty string before normalizing.
                val channelName = normalizeChannelName(selectedChannel?.name ?: "")

                val dialogOnJoin = remember(onOpenTelegram) {
                    { onTelegramJoin(onOpenTelegram) }
                }

                // The continue action reads the selection when clicked, not at composition.
                val dialogOnContinue = remember(onShowAdThenContinue, navController) {
                    { onNavigateToPlayer(onShowAdThenContinue, navController) }
                }

                // Dismiss only lowers the flag; the selected channel stays set.
                val dialogOnDismiss = remember {
                    { showCommunityDialogState.value = false }
                }

                CommunityJoinDialog(
                    channelName = channelName,
                    onJoin = dialogOnJoin,
                    onContinue = dialogOnContinue,
                    onDismiss = dialogOnDismiss,
                    isTvMode = isTvMode
                )
            }

            // Drawn after the other content in the Box, so it stacks on top while the ad is
            // pending.
            if (isWaitingForAd) {
                PreparingAdDialog()
            }
        }
    }

    /**
     * Hides the dialog first, then runs the caller's Telegram action.
     */
    private fun onTelegramJoin(onOpenTelegram: () -> Unit) {
        showCommunityDialogState.value = false
        onOpenTelegram()
    }

    private fun onNavigateToPlayer(onShowAdThenContinue: (() -> Unit) -> Unit, navController: NavHostController) {
        val selectedChannel = selectedChannelState.value

        // The dialog closes even when no channel is selected.
        showCommunityDialogState.value = false

        if (selectedChannel != null) {
            // Navigation happens only when the ad callback calls this lambda.
            onShowAdThenContinue {
                // Encodes the stream id so characters such as slashes cannot split the route; for
                // example "a/b" becomes "a%2Fb".
                val encodedStreamId = URLEncoder.encode(
                    selectedChannel.streamId,
                    StandardCharsets.UTF_8.toString()
                )
                navController.navigate("player_screen/$encodedStreamId")
            }
        }
    }
}
