/*
 * Suspend wrapper that only calls the callback and never suspends itself.
 */
package com.example.onebook.ui.screens

private suspend fun navigateToSettings(onNavigateToSettings: () -> Unit) {
    onNavigateToSettings()
}
