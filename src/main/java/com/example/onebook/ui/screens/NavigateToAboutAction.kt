/*
 * Pushes the profile about route onto the given controller when invoked.
 */
package com.example.onebook.ui.screens

import androidx.navigation.NavController

internal class NavigateToAboutAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() = navController.navigate("profile/about")
}
