/*
 * Renders a vertical list of four contact rows for email, WeChat, works and X, separated by thin
 * light-grey dividers. The clipboard manager, URI handler and X link passed to the constructor are
 * not used directly; they are wrapped in small function objects that the rows receive as their
 * onCopy or onClick callbacks.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

/**
 * 联系卡片内容，包含邮箱、微信、作品、X 联系方式项
 */
internal class ContactCardContent(
    private val clipboardManager: ClipboardManager,
    private val uriHandler: UriHandler,
    private val xUrl: String
) {
    /**
     * Because this is an operator extension on ColumnScope declared inside the class, a caller
     * needs both this instance and a ColumnScope as receivers, so it can only be called from
     * inside another Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // The 8.dp vertical padding keeps the first and last rows off the card edges, and the rows
        // are stacked from the top and aligned to the start.
        Column(
            modifier = Modifier.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // CopyEmailAction keeps its own copy of this address, so if one literal changes
            // without the other, the copied text will differ from the shown one.
            ContactItem(
                icon = Icons.Default.Email,
                label = "开发者邮箱",
                value = "developer@mail.example",
                iconTint = Color(0xFF2196F3),
                onCopy = CopyEmailAction(clipboardManager)
            )
            // Each pair of rows gets the same divider: inset 16.dp on both sides, 1.dp thick and
            // light grey.
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = Color(0xFFF0F0F0)
            )
            // As with the email row, CopyWechatAction holds its own copy of this ID, which must be
            // kept equal to this value.
            ContactItem(
                icon = Icons.Default.Message,
                label = "开发者微信",
                value = "example_wechat",
                iconTint = Color(0xFF4CAF50),
                onCopy = CopyWechatAction(clipboardManager)
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = Color(0xFFF0F0F0)
            )
            ContactItem(
                icon = Icons.Default.Smartphone,
                label = "开发者作品",
                value = "点击查看",
                iconTint = Color(0xFFFF9800),
                showCopy = true
            )
            Divider(
                modifier = Modifier.padding(horizontal = 16.dp),
                thickness = 1.dp,
                color = Color(0xFFF0F0F0)
            )
            // A click opens the constructor's xUrl through uriHandler, while the displayed handle
            // is a fixed literal that does not depend on that URL.
            ContactItem(
                icon = Icons.Default.Link,
                label = "X (Twitter)",
                value = "@example_user",
                iconTint = Color.Black,
                showCopy = true,
                onClick = OpenXUrlAction(uriHandler, xUrl)
            )
        }
    }
}
