package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.StatisticsScreen

/**
 * Binds one screen to a fixed host controller; the destination's entry and animation scope go
 * unread.
 */
internal class StatisticsEntry(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // The screen gets only a back callback, never the controller itself.
        StatisticsScreen(onBack = StatisticsBack(navController))
    }
}
