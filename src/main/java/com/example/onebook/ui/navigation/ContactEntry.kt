package com.example.onebook.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.ContactScreen

/**
 * Destination body for the contact route, tied to one host controller.
 */
internal class ContactEntry(
    private val navController: NavHostController
) {
    @Composable
    fun invoke(
        scope: AnimatedContentScope,
        it: NavBackStackEntry
    ) {
        // The full controller is passed, so the screen navigates by itself.
        ContactScreen(navController = navController)
    }
}
