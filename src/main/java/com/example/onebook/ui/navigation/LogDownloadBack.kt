/*
 * Callback passed as onBack to LogDownloadScreen; calling it pops the host's back stack.
 */
package com.example.onebook.ui.navigation

import androidx.navigation.NavHostController

internal class LogDownloadBack(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
