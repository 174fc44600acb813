package com.example.onebook.ui.screens

import androidx.compose.ui.platform.UriHandler

/**
 * 打开 X (Twitter) 链接操作，封装 uriHandler.openUri()
 *
 * @property uriHandler URI 处理器，用于打开外部浏览器
 * @property xUrl X (Twitter) 链接地址 (String)
 */
internal class OpenXUrlAction(
    private val uriHandler: UriHandler,
    private val xUrl: String
) : () -> Unit {
    override fun invoke() {
        // xUrl is not checked here; whatever string it holds goes straight to the handler.
        uriHandler.openUri(xUrl)
    }
}
