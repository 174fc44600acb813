package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.PopBackStackAction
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
        backStackEntry: NavBackStackEntry
    ) {
        // The screen gets only a back callback, never the controller itself.
        StatisticsScreen(onBack = StatisticsBack(navController))
    }
}

/**
 * Route body for profile/stats: the entry above, given the destination's scope and its back
 * stack entry, which NavHost provides as the view model store owner.
 */
@Composable
internal fun AnimatedContentScope.ProfileStatsContent(navController: NavHostController) =
    StatisticsEntry(navController).invoke(this, LocalViewModelStoreOwner.current as NavBackStackEntry)

/** The back callback the stats screen gets: pops the host's back stack. */
internal typealias StatisticsBack = PopBackStackAction
