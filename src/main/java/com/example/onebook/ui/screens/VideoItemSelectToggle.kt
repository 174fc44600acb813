/*
 * Adapts a no-argument toggle to a Boolean callback, ignoring the checked value.
 */
package com.example.onebook.ui.screens

internal class VideoItemSelectToggle(
    private val onSelectToggle: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onSelectToggle()
    }
}
