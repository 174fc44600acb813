/*
 * Pushes the profile logs route onto the given controller when invoked.
 */
package com.example.onebook.ui.screens

import androidx.navigation.NavController

internal class NavigateToLogsAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() = navController.navigate("profile/logs")
}
