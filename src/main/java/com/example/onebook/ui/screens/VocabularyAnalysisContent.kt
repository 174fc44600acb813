/*
 * Renders a sentence analysis as two labeled sections: its phrases, each drawn by PhraseItemView,
 * and then its grammar points, each shown as a bold primary-colored segment above its explanation.
 * A null phrase or grammar list is treated as empty, so that section still shows its heading but
 * has no entries.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.onebook.data.model.SentenceAnalysis

@Composable
fun ColumnScope.VocabularyAnalysisContent(analysis: SentenceAnalysis) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = "词组与搭配", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(16.dp))
        val phrases = analysis.phrases ?: emptyList()
        for (phrase in phrases) {
            PhraseItemView(phrase = phrase)
            // A divider follows every phrase, including the last, so a non-empty list ends with a
            // divider before the 16dp spacer.
            Divider(modifier = Modifier.padding(vertical = 12.dp), color = Color.LightGray.copy(alpha = 0.3f))
        }

        Spacer(Modifier.height(16.dp))
        Text(text = "句子结构分析", color = Color.Gray, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        val grammar = analysis.grammar ?: emptyList()
        for (point in grammar) {
            // Grammar points are separated by 12dp of bottom padding rather than dividers, and a
            // 4dp spacer separates each segment from its explanation.
            Column(modifier = Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = point.segment, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(4.dp))
                Text(text = point.explanation, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
