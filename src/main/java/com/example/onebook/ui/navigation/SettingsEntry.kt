package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.SettingsScreen

/**
 * Destination body for the settings route, tied to one host controller.
 */
internal class SettingsEntry(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The whole controller is passed, so the screen can navigate anywhere, not just back.
        SettingsScreen(navController = navController)
    }
}

/**
 * Route body for profile/settings: the entry above, given the destination's scope and its back
 * stack entry, which NavHost provides as the view model store owner.
 */
@Composable
internal fun AnimatedContentScope.ProfileSettingsContent(navController: NavHostController) =
    SettingsEntry(navController).invoke(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
