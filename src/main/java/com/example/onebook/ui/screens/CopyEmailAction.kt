/*
 * A no-argument function object that puts a fixed email address on the clipboard as an
 * AnnotatedString whenever it is invoked.
 */
package com.example.onebook.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * 复制邮箱地址操作，封装 clipboardManager.setText()
 *
 * @property clipboardManager 剪贴板管理器
 */
internal class CopyEmailAction(private val clipboardManager: ClipboardManager) : () -> Unit {
    override fun invoke() {
        // Must match the email row's displayed value in ContactCardContent.
        clipboardManager.setText(AnnotatedString("developer@mail.example"))
    }
}
