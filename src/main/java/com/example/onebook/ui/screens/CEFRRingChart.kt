/*
 * Draws a ring chart of CEFR level shares beside a legend. CEFR_COLORS sets the order of both the
 * arcs and the legend rows; levelRatios gives each level's fraction and levelCounts its word
 * count, and a level missing from either map counts as zero.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Ring colours of the levels, in ring order: A1 to C2, then 未分级. */
private val CEFR_COLORS = listOf(
    "A1" to Color(0xFF66BB6A), "A2" to Color(0xFF26A69A), "B1" to Color(0xFF42A5F5), "B2" to Color(0xFF5C6BC0),
    "C1" to Color(0xFFAB47BC), "C2" to Color(0xFFEF5350), "未分级" to Color(0xFFBDBDBD)
)

/**
 * Ring of each level's share of the unique words, clockwise from the top, with a legend of the
 * level's word count and percent.
 */
@Composable
fun CEFRRingChart(levelRatios: Map<String, Float>, levelCounts: Map<String, Int>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Canvas(Modifier.size(120.dp)) {
            val stroke = 22.dp.toPx()
            // In Compose angles, 0° is at three o'clock and angles grow clockwise, so -90° starts
            // the first arc at the top.
            var start = -90f
            CEFR_COLORS.forEach { (level, color) ->
                val sweep = (levelRatios[level] ?: 0f) * 360f
                // The arc is inset by half the stroke and shrunk by a full stroke, so the 22dp
                // stroke, which is centred on the path, stays inside the 120dp canvas.
                drawArc(
                    color, start, sweep, useCenter = false, topLeft = Offset(stroke / 2, stroke / 2),
                    size = Size(size.width - stroke, size.height - stroke), style = Stroke(stroke)
                )
                // Each arc starts where the previous one ended, so the slices follow one another
                // without gaps or overlap.
                start += sweep
            }
        }
        Spacer(Modifier.width(16.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            CEFR_COLORS.forEach { (level, color) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(10.dp).background(color, CircleShape))
                    Spacer(Modifier.width(6.dp))
                    // Locale.US keeps "." as the decimal mark whatever the device locale; a ratio
                    // of 0.1234 shows as "12.3%".
                    val percent = String.format(Locale.US, "%.1f%%", (levelRatios[level] ?: 0f) * 100)
                    Text("$level ${levelCounts[level] ?: 0} · $percent", fontSize = 12.sp)
                }
            }
        }
    }
}
