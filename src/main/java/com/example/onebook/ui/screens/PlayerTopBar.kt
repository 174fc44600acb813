/*
 * Draws the player's top control row as a half-transparent black strip of white icons, and each
 * button only forwards its click to the callback passed in. The bar holds no state of its own.
 * showControls and showTimelineSync both come from the caller, so hiding the bar and highlighting
 * sync are driven from outside.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

/**
 * Bar over the player: back, title, then transcribe, AI analysis, PDF export, timeline sync and
 * settings. The sync icon is tinted while its panel is open.
 */
@Composable
fun PlayerTopBar(
    title: String,
    onBack: () -> Unit,
    onShowTranscribeDialog: () -> Unit,
    onAnalyzeSubtitles: () -> Unit,
    onShowSettings: () -> Unit,
    onToggleTimelineSync: () -> Unit,
    onExportPdf: () -> Unit,
    showControls: Boolean,
    showTimelineSync: Boolean
) {
    // When controls are hidden nothing is emitted at all, so the bar takes no space and its
    // buttons cannot be tapped.
    if (!showControls) return
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
        // weight(1f) gives the title the space left between the back button and the five action
        // buttons, and a long title is cut to one line with an ellipsis.
        Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        IconButton(onClick = onShowTranscribeDialog) { Icon(Icons.Default.Subtitles, "转录字幕", tint = Color.White) }
        IconButton(onClick = onAnalyzeSubtitles) { Icon(Icons.Default.AutoAwesome, "AI 分析", tint = Color.White) }
        IconButton(onClick = onExportPdf) { Icon(Icons.Default.PictureAsPdf, "导出 PDF", tint = Color.White) }
        IconButton(onClick = onToggleTimelineSync) {
            // The primary colour marks the panel as open; when it is closed, the icon matches the
            // other white icons.
            Icon(Icons.Default.Sync, "时间轴同步", tint = if (showTimelineSync) MaterialTheme.colorScheme.primary else Color.White)
        }
        IconButton(onClick = onShowSettings) { Icon(Icons.Default.Settings, "设置", tint = Color.White) }
    }
}
