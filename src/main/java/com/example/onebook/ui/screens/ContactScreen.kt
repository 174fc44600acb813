/*
 * Shows a contact card: ContactCardContent, built from the clipboard manager, the URI handler and
 * X_URL, draws its rows first, and one ContactItem below it runs OpenXiaohongshuAction with
 * XIAOHONGSHU_URL when tapped. ContactItem is the shared row layout: an icon, a label over a
 * value, an optional 复制 button, and a tap that is enabled only when onClick is given.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

/** Placeholder profile links; the real ones are not in the code. */
private const val X_URL = "https://x.com/example_user"
private const val XIAOHONGSHU_URL = "https://www.xiaohongshu.com/user/profile/example_user"

/**
 * 联系开发者: the contact card, plus the Xiaohongshu link.
 */
@Composable
fun ContactScreen(navController: NavController) {
    // The URI handler is read once and passed to both the card and the last row, so both open
    // links through the same handler.
    val uriHandler = LocalUriHandler.current
    // ContactCardContent is not remembered, so a new one is built on every recomposition with the
    // current clipboard manager.
    val contactCard = ContactCardContent(LocalClipboardManager.current, uriHandler, X_URL)
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("联系开发者") },
            navigationIcon = { NavigationIconContent(navController)() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF2196F3), titleContentColor = Color.White)
        )
    }) { padding ->
        Card(Modifier.padding(padding).padding(16.dp).fillMaxWidth()) {
            with(contactCard) { invoke() }
            // This row passes no onCopy, so it shows no 复制 button even though showCopy defaults to
            // true; a tap on it runs its onClick.
            ContactItem(
                icon = Icons.Default.Favorite,
                label = "小红书",
                value = "OneBook",
                iconTint = Color(0xFFFF2442),
                onClick = OpenXiaohongshuAction(uriHandler, XIAOHONGSHU_URL)
            )
        }
    }
}

/**
 * One contact row; a row with onClick opens on tap, and one with onCopy shows 复制 when showCopy.
 */
@Composable
internal fun ContactItem(
    icon: ImageVector,
    label: String,
    value: String,
    iconTint: Color,
    onCopy: (() -> Unit)? = null,
    showCopy: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // clickable(enabled = onClick != null) leaves rows without onClick untappable; the safe call
    // is still needed because the lambda's type is nullable.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = onClick != null) { onClick?.invoke() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, tint = iconTint)
        // weight(1f) takes the width left after the icon and the copy button, so a long value
        // stays between them instead of pushing the button off the row.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(label, fontSize = 12.sp, color = Color.Gray)
            Text(value)
        }
        // Both checks are needed: showCopy can hide the button on a row that can copy, and no
        // button appears without an onCopy to run.
        if (showCopy && onCopy != null) TextButton(onClick = onCopy) { Text("复制") }
    }
}
