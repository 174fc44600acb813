package com.example.onebook.ui.screens

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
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

/**
 * Hands the page to Android's print manager, which offers saving it as a PDF. Does nothing without
 * a WebView.
 */
fun printWebView(context: Context, webView: WebView?) {
    if (webView == null) return
    val jobName = "OneBook ${webView.title ?: ""}".trim()
    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    printManager.print(jobName, webView.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
}
