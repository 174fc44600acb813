/*
 * Holds the reader's stateless Compose pieces. Each draws only from its arguments and reports taps
 * through callbacks, so any open, collapsed or selected state lives with the caller. Settings flow
 * one way. Every chip in ReaderSettingsContent builds a new ReaderSettings with copy and hands it
 * out. The drawer wrapper routes that result to ReaderViewModel.updateSettings and closes the
 * drawer from the close button. SettingChips is the one generic builder behind every settings row.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.PageTurnMode
import com.example.onebook.data.model.ReaderFontFamily
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.ReaderTheme
import com.example.onebook.data.model.TextAlignment
import com.example.onebook.ui.viewmodel.AnalysisProgress
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun CircularIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String,
    tint: Color = MaterialTheme.colorScheme.onSurface
) {
    // Padding of 10 dp around a 24 dp icon gives a 44 dp circle, lifted by a 4 dp shadow.
    Surface(onClick = onClick, shape = CircleShape, color = MaterialTheme.colorScheme.surface, shadowElevation = 4.dp) {
        Icon(icon, contentDescription, tint = tint, modifier = Modifier.padding(10.dp).size(24.dp))
    }
}

/** The missing-words analysis, expanded; onToggle(false) folds it into the chip. */
@Composable
fun AnalysisPanel(progress: AnalysisProgress?, onToggle: (Boolean) -> Unit) {
    Surface(shape = RoundedCornerShape(16.dp), tonalElevation = 6.dp, shadowElevation = 4.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AI 生词分析", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = { onToggle(false) }) { Icon(Icons.Default.ExpandLess, "收起") }
            }
            // A null progress counts as not failed, so the bar shows. The indicator is
            // indeterminate because no fraction is given.
            if (progress?.isError == true) Text("分析失败", color = MaterialTheme.colorScheme.error)
            else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun AnalysisChip(progress: AnalysisProgress?, onClick: () -> Unit) {
    // It uses the same error test as the panel, so both show 分析失败 together.
    AssistChip(onClick = onClick, label = { Text(if (progress?.isError == true) "分析失败" else "AI 分析中") })
}

/** A word already in the vocabulary, as it was saved. */
@Composable
fun SavedVocabularySheet(vocabulary: Vocabulary, onDismiss: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp).navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(vocabulary.word, style = MaterialTheme.typography.headlineSmall)
        // Null fields are dropped first and blank ones next, and if nothing is left the whole meta
        // line is skipped. Otherwise, for example, a phonetic and a category give two parts joined
        // by a middle dot.
        listOfNotNull(vocabulary.phonetic, vocabulary.partOfSpeech, vocabulary.difficulty, vocabulary.category)
            .filter { it.isNotBlank() }.takeIf { it.isNotEmpty() }
            ?.let { Text(it.joinToString(" · "), style = MaterialTheme.typography.bodySmall) }
        // A section shows only when its text is non-blank, so a word saved without an English
        // definition simply lacks that heading.
        listOf("中文释义" to vocabulary.definitionCn, "English definition" to vocabulary.definitionEn, "原文语境" to vocabulary.contextSentence)
            .forEach { (label, text) ->
                if (!text.isNullOrBlank()) {
                    Text(label, style = MaterialTheme.typography.labelLarge)
                    Text(text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        // align(Alignment.End) works here because the button sits directly in the Column's scope.
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("关闭") }
    }
}

/** The phone's settings drawer: the settings, closing the drawer when done. */
@Composable
fun ReaderDrawerContent(
    readerSettings: ReaderSettings,
    readerViewModel: ReaderViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState
) {
    // The close callback launches on scope because DrawerState.close suspends while it animates.
    ReaderSettingsContent(readerSettings, readerViewModel::updateSettings) { scope.launch { drawerState.close() } }
}

/** Each choice hands a copy of the settings with that one value changed to onSettingsChange. */
@Composable
fun ReaderSettingsContent(settings: ReaderSettings, onSettingsChange: (ReaderSettings) -> Unit, onClose: () -> Unit) {
    // verticalScroll lets the eleven setting rows scroll when they are taller than the space they
    // are given.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("阅读设置", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "关闭") }
        }
        // Enum-backed rows take their options from entries, so a new enum value gets a chip
        // labelled with its displayName without changes here.
        SettingChips("字体", ReaderFontFamily.entries.map { it.displayName to it }, settings.fontFamily) {
            onSettingsChange(settings.copy(fontFamily = it))
        }
        // A stored value that is not in this list, such as 120, leaves every chip in the row
        // unselected.
        SettingChips("字号", listOf(80, 100, 150, 200, 250, 300).map { "$it%" to it }, settings.fontSize) {
            onSettingsChange(settings.copy(fontSize = it))
        }
        // Labels use Float's toString, so 1.0f shows as 1.0.
        SettingChips("行距", listOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f).map { "$it" to it }, settings.lineHeight) {
            onSettingsChange(settings.copy(lineHeight = it))
        }
        SettingChips("页边距", listOf(0, 16, 24, 36, 50).map { "${it}px" to it }, settings.sideMargin) {
            onSettingsChange(settings.copy(sideMargin = it))
        }
        SettingChips("主题", ReaderTheme.entries.map { it.displayName to it }, settings.theme) {
            onSettingsChange(settings.copy(theme = it))
        }
        SettingChips("翻页方式", listOf("滚动" to PageTurnMode.SCROLL, "翻页" to PageTurnMode.PAGINATION), settings.pageTurnMode) {
            onSettingsChange(settings.copy(pageTurnMode = it))
        }
        SettingChips("对齐", TextAlignment.entries.map { it.displayName to it }, settings.textAlignment) {
            onSettingsChange(settings.copy(textAlignment = it))
        }
        SettingChips("注释大小", listOf(80, 100, 140, 200).map { "$it%" to it }, settings.annotationSpacing) {
            onSettingsChange(settings.copy(annotationSpacing = it))
        }
        // The mode is stored as an int: 0 is off, 1 is highlight and 2 is highlight plus
        // definition.
        SettingChips("单词标注", listOf("关闭" to 0, "高亮" to 1, "高亮+释义" to 2), settings.wordAnnotationsMode) {
            onSettingsChange(settings.copy(wordAnnotationsMode = it))
        }
        // The stored value is the level string itself, including "None".
        SettingChips("CEFR 等级", listOf("None", "A1", "A2", "B1", "B2", "C1", "C2").map { it to it }, settings.cefrLevel) {
            onSettingsChange(settings.copy(cefrLevel = it))
        }
        // The chip shows one label but stores the English language name, so 中文 saves "Chinese".
        SettingChips("AI 释义语言", listOf("中文" to "Chinese", "English" to "English"), settings.aiDefinitionLanguage) {
            onSettingsChange(settings.copy(aiDefinitionLanguage = it))
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> SettingChips(title: String, options: List<Pair<String, T>>, selected: T, onSelect: (T) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
    // FlowRow wraps the chips onto the next line when a row runs out of width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (label, value) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}
