/*
 * Builds the body of a release-notes card: a header row with a star icon beside a bold version
 * label, then a column of bullet lines taken from a hard-coded list. It is a ColumnScope receiver
 * lambda, so callers invoke it inside a Column-scoped content slot, but it lays out everything in
 * its own padded Column.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a value of type ColumnScope.() -> Unit, it can be passed directly where such a content
 * parameter is expected; the receiver scope itself is never used inside.
 */
val ReleaseNotesCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A null contentDescription keeps screen readers off the icon, leaving the version
            // text to be announced; the tint is a fixed ARGB colour, independent of theme.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                tint = Color(0xFFFFC107)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "v2.1.6",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The notes are literal strings, so they are not localised through resources.
        val bullets = listOf(
            "阅读：修复部分机型（OPPO / 华为 / iQOO 等）因书名含空格、括号导致本地阅读页白屏、长时间加载的问题；新导入的 EPUB 将使用安全文件名保存。",
            "阅读：宿主应用增加网络安全配置，改善 WebView 访问本机回环地址的兼容性。",
            "阅读：优化 WebView 与字体注入，减轻 GPU 分块压力并改善部分 EPUB 下「调字体大小无效」的情况。",
            "朗读：增强 EPUB3 Media Overlay（SMIL）路径解析，并增加 ZIP 内扫描兜底；无 SMIL 时仍会回退 TTS。",
            "提示：若升级后某本书仍无法打开，请从书架删除该书后重新导入（旧版记录的路径可能仍含特殊字符）。"
        )
        // The first bullet gets no top padding because the 12dp spacer already separates it; each
        // later one gets 8dp, so five bullets produce four 8dp gaps.
        bullets.forEachIndexed { index, item ->
            Text(
                text = "• $item",
                modifier = Modifier.padding(top = if (index == 0) 0.dp else 8.dp),
                color = Color.DarkGray,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }
}
