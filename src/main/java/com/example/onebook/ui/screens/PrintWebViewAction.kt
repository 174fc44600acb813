package com.example.onebook.ui.screens

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState

/**
 * Reads the WebView reference at call time, so it may pass null.
 */
private class PrintWebViewAction(
    private val context: Context,
    private val webViewRef: MutableState<WebView?>
) : () -> Unit {
    override fun invoke() {
        printWebView(context, webViewRef.value)
    }
}
