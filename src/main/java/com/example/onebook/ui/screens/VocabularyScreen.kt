/*
 * Shows the saved vocabulary as two tabs, words and phrases, each collected from a view model
 * StateFlow as Compose state. The selected tab index picks which list feeds the lazy column, and
 * each row is keyed by the entry's id. Each row builds its source label from the books passed in.
 * Speaking and deleting go to the view model, and opening goes to the navigation callbacks. A
 * saved phrase's analysis JSON is parsed once per distinct string and unfolds on demand.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.PhraseItem
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.ui.viewmodel.VocabularyViewModel
import com.google.gson.Gson

/**
 * 语料库: the saved words and phrases with definition and source. Each can be spoken, deleted, or
 * tapped to open its source (VocabularyOpenAction).
 */
@Composable
fun VocabularyScreen(
    viewModel: VocabularyViewModel,
    books: List<Book>,
    onNavigateToVideo: (Long, Long) -> Unit,
    onNavigateToReader: (Long, String, String) -> Unit
) {
    val words by viewModel.words.collectAsState()
    val phrases by viewModel.phrases.collectAsState()
    // 0 is the words tab and 1 the phrases tab; rememberSaveable keeps the choice across
    // configuration changes such as rotation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Any tab value other than 0 shows the phrases list.
    val list = if (tab == 0) words else phrases
    Column(Modifier.fillMaxSize()) {
        Text(
            "语料库", Modifier.fillMaxWidth().statusBarsPadding().padding(vertical = 12.dp),
            textAlign = TextAlign.Center, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium
        )
        TabRow(selectedTabIndex = tab) {
            // Each label carries its list's current size, so both counts update even while the
            // other tab is shown.
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("单词 ${words.size}") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("词组 ${phrases.size}") })
        }
        // The empty hint is drawn in addition to the lazy column, which is still composed with no
        // items.
        if (list.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("还没有收藏", color = Color.Gray) }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by id moves per-row state, such as an unfolded analysis, with its entry, so
            // after a delete that state does not pass to a neighbouring row.
            items(list, key = { it.id }) { v ->
                // A book source shows the book's title; a book no longer on the shelf shows none.
                val source = when {
                    // A video id wins over a book id when an entry has both.
                    v.sourceVideoId != null -> "来源：视频"
                    // The title is found by a linear search over the books passed in, once per
                    // composed row.
                    v.sourceBookId != null -> "来源：《${books.find { it.id == v.sourceBookId }?.title.orEmpty()}》"
                    else -> null
                }
                // onDelete passes the entry together with its isPhrase flag, and onSpeak passes
                // only the word text.
                VocabularyItem(
                    vocabulary = v,
                    source = source,
                    onClick = VocabularyOpenAction(v, onNavigateToVideo, onNavigateToReader),
                    onSpeak = { viewModel.playTts(v.word) },
                    onDelete = { viewModel.deleteVocabulary(v, v.isPhrase) }
                )
            }
        }
    }
}

/** One saved entry; a phrase with a stored analysis can unfold it. */
@Composable
private fun VocabularyItem(
    vocabulary: Vocabulary,
    source: String?,
    onClick: () -> Unit,
    onSpeak: () -> Unit,
    onDelete: () -> Unit
) {
    // The unfolded flag lives only in this row, is not saved, and starts folded.
    var expanded by remember { mutableStateOf(false) }
    // Keyed on the JSON string, so parsing runs once per distinct string and not on every
    // recomposition. Words and blank JSON give null, and malformed JSON is caught by runCatching
    // and also gives null; either way the toggle button is hidden.
    val analysis = remember(vocabulary.analysisJson) {
        vocabulary.analysisJson?.takeIf { vocabulary.isPhrase && it.isNotBlank() }
            ?.let { runCatching { Gson().fromJson(it, SentenceAnalysis::class.java) }.getOrNull() }
    }
    // The whole entry is the click target; the icon buttons inside take their own clicks.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(vocabulary.word, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // A missing or blank phonetic adds no line.
                vocabulary.phonetic?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.Gray, style = MaterialTheme.typography.bodySmall) }
            }
            IconButton(onClick = onSpeak) { Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = "朗读") }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
        }
        // definitionCn comes before definitionEn; null and blank values are dropped, so an entry
        // shows zero, one or two definition lines.
        listOfNotNull(vocabulary.definitionCn, vocabulary.definitionEn).filter { it.isNotBlank() }
            .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
        vocabulary.contextSentence?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = Color.Gray, fontStyle = FontStyle.Italic, style = MaterialTheme.typography.bodySmall)
        }
        // A null source, meaning neither a video id nor a book id, adds no label.
        source?.let { Text(it, color = Color(0xFF1976D2), style = MaterialTheme.typography.labelSmall) }
        if (analysis != null) {
            // The button flips the row's own flag, and its text switches between the two labels
            // with it.
            TextButton(onClick = { expanded = !expanded }) { Text(if (expanded) "收起解析" else "查看解析") }
            if (expanded) VocabularyAnalysisContent(analysis)
        }
    }
    // The divider sits outside the clickable column, so it is not part of the click area.
    HorizontalDivider()
}

/** A phrase of a saved analysis: the phrase and its type, then definition, explanation and example. */
@Composable
fun PhraseItemView(phrase: PhraseItem) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(phrase.phrase, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            // The type follows the phrase on the same row after two spaces, and is left out when
            // it is null or blank.
            if (!phrase.type.isNullOrBlank()) Text("  ${phrase.type}", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }
        // The order is fixed as definition, explanation, example, then Chinese example; null or
        // blank fields are skipped without leaving gaps.
        listOf(phrase.definition, phrase.explanation, phrase.example, phrase.exampleCn).filterNot { it.isNullOrBlank() }
            .forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
