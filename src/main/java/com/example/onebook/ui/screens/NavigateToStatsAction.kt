/*
 * Pushes the profile stats route onto the given controller when invoked.
 */
package com.example.onebook.ui.screens

import androidx.navigation.NavController

internal class NavigateToStatsAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() = navController.navigate("profile/stats")
}
