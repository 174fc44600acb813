/*
 * Shows the profile screen with the nav controller and adds nothing of its own.
 */
package com.example.onebook.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.ProfileScreen

/**
 * Route body for profile.
 */
@Composable
internal fun ProfileContent(navController: NavHostController) {
    ProfileScreen(navController = navController)
}
