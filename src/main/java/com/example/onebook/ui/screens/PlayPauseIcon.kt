/*
 * Composable content lambda that draws a 24dp white icon, showing Pause while playing and
 * PlayArrow otherwise.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * isPlaying is fixed when the object is built, so the icon changes only when a new instance is
 * passed.
 */
internal class PlayPauseIcon(
    private val isPlaying: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both states share one content description.
        Icon(
            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
            contentDescription = "Play/Pause",
            modifier = Modifier.size(24.dp),
            tint = Color.White
        )
    }
}
