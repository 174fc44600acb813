/*
 * Clears the WebView error message by setting the shared state back to null.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

private class ClearWebViewErrorAction(
    private val webViewError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        webViewError.value = null
    }
}
