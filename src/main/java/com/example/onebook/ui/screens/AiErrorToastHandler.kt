/*
 * Handles a failed AI lookup by clearing that lookup in the WebView and showing an error message,
 * then hiding the message after three seconds.
 */
package com.example.onebook.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private class AiErrorToastHandler(
    private val webViewRef: MutableState<WebView?>,
    private val aiErrorToastMessage: MutableState<String?>
) : suspend (Pair<String, String>) -> Unit {
    override suspend fun invoke(event: Pair<String, String>) {
        val (lookupId, messageKey) = event
        webViewRef.value?.evaluateJavascript(ReaderJsScripts.getClearLookupJs(lookupId), null)
        // The key rate_limit selects the too-many-requests message, and any other key gets the
        // generic failure message.
        aiErrorToastMessage.value = if (messageKey == "rate_limit") {
            "AI请求过于频繁，请稍后再试"
        } else {
            "请求AI失败，请确定你的配置可用"
        }
        delay(3000)
        aiErrorToastMessage.value = null
    }
}
