package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.onebook.data.local.entities.Vocabulary

/** A saved word's entry: the word, its phonetic, both definitions and the sentence it was saved from. */
@Composable
internal fun SavedVocabularySheet(vocabulary: Vocabulary, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(vocabulary.word, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        vocabulary.phonetic?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.Gray) }
        Text(listOfNotNull(vocabulary.partOfSpeech, vocabulary.definitionCn).joinToString(" "))
        vocabulary.definitionEn?.let { Text(it) }
        vocabulary.contextSentence?.let { Text(it, color = Color.Gray) }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
    }
}
