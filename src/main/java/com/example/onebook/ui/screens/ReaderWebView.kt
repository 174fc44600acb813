package com.example.onebook.ui.screens

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

/**
 * The reader's WebView; it puts itself into webViewRef when built.
 */
@SuppressLint("ViewConstructor")
class ReaderWebView(context: Context, webViewRef: MutableState<WebView?>) : WebView(context) {
    init {
        webViewRef.value = this
    }
}

/**
 * Reports a finished page through onPageLoaded and a failed one through onError. Built from the
 * screen's state holders, a load stamps pageLoadToken and an error goes into webViewError.
 */
class ReaderWebViewClient(
    private val isPageLoading: MutableState<Boolean>? = null,
    private val webViewError: MutableState<String?>? = null,
    private val pageLoadToken: MutableState<Long>? = null,
    private val onPageLoaded: () -> Unit = { pageLoadToken?.value = System.currentTimeMillis() },
    private val onError: (String) -> Unit = { error ->
        webViewError?.value = error
        isPageLoading?.value = false
    }
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) = onPageLoaded()

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Only the chapter page itself counts; a failing image or frame does not
        if (request.isForMainFrame) onError("${error.errorCode}: ${error.description}")
    }

    // The page's onebook://persist#… hand-offs are not pages to load
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        request.url.scheme == "onebook"
}

/** Passes the page's console messages on to the log. */
class ReaderWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        Log.d("ReaderWebView", "${consoleMessage.message()} (${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})")
        return true
    }
}
