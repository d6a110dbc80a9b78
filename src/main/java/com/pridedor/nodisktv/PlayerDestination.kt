/*
 * Renders the player route: reads streamId from the back-stack arguments, shows PlayerScreen, and
 * calls onReturnedFromPlayer both when this entry enters composition and again just before popping
 * back.
 */
package com.pridedor.nodisktv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class PlayerDestination(
    private val onReturnedFromPlayer: () -> Unit,
    private val onOpenTelegram: () -> Unit,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or missing key gives an empty stream id instead of null.
        val streamId = backStackEntry.arguments?.getString("streamId") ?: ""

        LaunchedEffect(Unit) {
            onReturnedFromPlayer()
        }

        PlayerScreen(streamId, onOpenTelegram) {
            onReturnedFromPlayer()
            navController.popBackStack()
        }
    }
}
