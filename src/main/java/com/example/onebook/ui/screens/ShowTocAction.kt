/*
 * Sets the shared showToc flag to true, and never sets it back to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private class ShowTocAction(
    private val showToc: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showToc.value = true
    }
}
