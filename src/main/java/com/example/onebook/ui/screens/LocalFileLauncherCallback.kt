package com.example.onebook.ui.screens

/**
 * Stateless singleton function value; invoking it does nothing, so every caller shares it.
 */
object LocalFileLauncherCallback : () -> Unit {
    override fun invoke() {}
}
