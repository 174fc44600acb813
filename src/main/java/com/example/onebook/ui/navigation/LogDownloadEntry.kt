package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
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
        it: NavBackStackEntry
    ) {
        // A new callback object is built on each call, all wrapping the same controller.
        LogDownloadScreen(onBack = LogDownloadBack(navController))
    }
}
