package com.example.onebook.ui.screens

/**
 * Stateless singleton callback whose invoke has no effect and returns Unit.
 */
object PickMediaLauncherCallback : () -> Unit {
    override fun invoke() {}
}
