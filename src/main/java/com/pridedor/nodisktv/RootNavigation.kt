/*
 * Builds the app's two-route Compose navigation graph and replaces the second-server part of the
 * shared channel list. The home route invokes a remembered RootNavigationContent. It gets the
 * caller's inputs plus a nav controller and two state holders that RootNavigation creates once.
 * The player route, whose streamId argument is a string, invokes a remembered PlayerDestination.
 * Both routes receive their back-stack entry and the same navController.
 */
package com.pridedor.nodisktv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

/**
 * Replaces the second-server channels in the list with items; the channels from channels.json
 * stay in place.
 */
fun mergeDxssChannels(channels: SnapshotStateList<TvChannelItem>, items: List<TvChannelItem>) {
    // Removing before adding means a repeated call replaces the earlier batch instead of stacking
    // copies. The remaining channels.json entries keep their order, and the new items are appended
    // after them.
    channels.removeAll { it.isSecondServer }
    channels.addAll(items)
}

/**
 * Home at "home", the player at "player_screen/{streamId}". The selected channel and the
 * community dialog flag live here so they survive recompositions of the home route.
 */
@Composable
fun RootNavigation(
    isTvMode: Boolean,
    channels: SnapshotStateList<TvChannelItem>,
    isLoading: Boolean,
    isWaitingForAd: Boolean,
    onOpenTelegram: () -> Unit,
    onShowAdThenContinue: (() -> Unit) -> Unit,
    onReturnedFromPlayer: () -> Unit
) {
    val navController = rememberNavController()
    val selectedChannelState = remember { mutableStateOf<TvChannelItem?>(null) }
    val showCommunityDialogState = remember { mutableStateOf(false) }

    NavHost(navController = navController, startDestination = "home") {
        composable("home") { entry ->
            val content = remember(isTvMode, channels, isLoading, onOpenTelegram, onShowAdThenContinue, isWaitingForAd) {
                // Rebuilt only when a listed input changes. navController and the two state
                // holders are left out of the keys because they are remembered above and stay the
                // same objects.
                RootNavigationContent(
                    isTvMode,
                    channels,
                    isLoading,
                    onOpenTelegram,
                    onShowAdThenContinue,
                    navController,
                    isWaitingForAd,
                    selectedChannelState,
                    showCommunityDialogState
                )
            }
            content(this, entry)
        }
        composable(
            route = "player_screen/{streamId}",
            arguments = listOf(navArgument("streamId") { type = NavType.StringType })
        ) { entry ->
            val destination = remember(onReturnedFromPlayer, onOpenTelegram) {
                PlayerDestination(onReturnedFromPlayer, onOpenTelegram, navController)
            }
            with(destination) { invoke(entry) }
        }
    }
}
