package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.AboutScreen

/**
 * Destination body for the about route, tied to one host controller.
 */
internal class AboutEntry(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The full controller is passed, so the screen navigates by itself.
        AboutScreen(navController = navController)
    }
}

/**
 * Route body for profile/about: the entry above, given the destination's scope and its back
 * stack entry, which NavHost provides as the view model store owner.
 */
@Composable
internal fun AnimatedContentScope.ProfileAboutContent(navController: NavHostController) =
    AboutEntry(navController).invoke(this, LocalViewModelStoreOwner.current as NavBackStackEntry)
