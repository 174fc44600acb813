/*
 * Pushes the profile settings route onto the given controller when invoked.
 */
package com.example.onebook.ui.screens

import androidx.navigation.NavController

internal class NavigateToSettingsAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() = navController.navigate("profile/settings")
}
