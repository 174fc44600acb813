package com.example.onebook.ui.screens

import androidx.compose.ui.platform.UriHandler

/**
 * 打开小红书链接操作，封装 uriHandler.openUri()
 *
 * @property uriHandler URI 处理器，用于打开外部浏览器
 * @property xiaohongshuUrl 小红书链接地址 (String)
 */
internal class OpenXiaohongshuAction(
    private val uriHandler: UriHandler,
    private val xiaohongshuUrl: String
) : () -> Unit {
    override fun invoke() {
        // The URL is passed as given; the handler decides which app or browser opens it.
        uriHandler.openUri(xiaohongshuUrl)
    }
}
