package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.LogDownloadScreen

/**
 * Binds the log download screen to a fixed host controller.
 */
internal class LogDownloadEntry(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A new callback object is built on each call, all wrapping the same controller.
        LogDownloadScreen(onBack = LogDownloadBack(navController))
    }
}

/**
 * Route body for profile/logs: the entry above, given the destination's scope and its back
 * stack entry, which NavHost provides as the view model store owner.
 */
@Composable
internal fun AnimatedContentScope.ProfileLogsContent(navController: NavHostController) =
    LogDownloadEntry(navController).invoke(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
