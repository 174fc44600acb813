/*
 * Click action that writes its fixed tab index into the shared selected-tab state, so readers of
 * that state recompose.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private data class SelectTabAction(private val index: Int, private val selectedTab: MutableState<Int>) : () -> Unit {
    override fun invoke(): Unit {
        selectedTab.value = index
    }
}
