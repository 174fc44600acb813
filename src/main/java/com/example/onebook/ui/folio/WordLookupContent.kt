/*
 * Renders the body of a word lookup panel. It shows an error row if there is an error, then either
 * a progress message while a word is analyzed, or the word with definition sections and its source
 * sentence with the word highlighted. All data arrives as Compose state holders that are read
 * through delegates, so any write to them recomposes this content. The mutable definition and
 * saved-vocabulary holders are also passed to the save toggle action, which lets a tap on the star
 * update them. Section headings are drawn by the caller's sectionTitleChip, which gets a label
 * plus a background and a text color.
 */
package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition
import com.example.onebook.ui.viewmodel.ReaderViewModel

@Composable
internal fun WordLookupContent(
    selectedText: String,
    viewModel: ReaderViewModel,
    analyzingWordState: State<String?>,
    savedVocabularyState: MutableState<Vocabulary?>,
    wordDefinitionState: MutableState<WordDefinition?>,
    errorMessageState: MutableState<String?>,
    sentence: String,
    sectionTitleChip: @Composable (String, Color, Color) -> Unit
) {
    // Reading through `by` subscribes this composable to each state, so writes from the view model
    // or the toggle action trigger recomposition.
    val analyzingWord by analyzingWordState
    val savedVocabulary by savedVocabularyState
    val wordDefinition by wordDefinitionState
    val errorMessage by errorMessageState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp)
    ) {
        // The error row sits outside the analyzing branch, so an error and the progress message
        // can show at the same time.
        if (errorMessage != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Default.ErrorOutline,
                    contentDescription = "Error",
                    tint = Color(0xFFD32F2F)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Delegated properties cannot be smart-cast after the null check, so the elvis is
                // only there to produce a non-null String.
                Text(
                    text = errorMessage ?: "",
                    color = Color(0xFFD32F2F)
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Any non-null analyzingWord hides the whole result area. The message names selectedText
        // rather than the analyzed value.
        if (analyzingWord != null) {
            Text(
                text = "正在使用 AI 分析 '$selectedText'...",
                modifier = Modifier.padding(bottom = 32.dp)
            )
        } else {
            // A freshly fetched definition wins over the one rebuilt from the saved record. When
            // both are null, displayDef is null and every definition section below is skipped. The
            // shown word prefers the saved record's spelling over the raw selection.
            val displayDef = wordDefinition ?: savedVocabulary?.let(::vocabularyToWordDefinition)
            val displayWord = savedVocabulary?.word ?: selectedText

            // Header with play and star
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Speech always uses selectedText, even when displayWord comes from the saved
                    // record.
                    IconButton(
                        onClick = {
                            viewModel.ttsEngine.speak(selectedText)
                        },
                        modifier = Modifier.size(44.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = "Play",
                            modifier = Modifier.size(26.dp)
                        )
                    }

                    Spacer(modifier = Modifier.width(4.dp))

                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = displayWord,
                            color = Color.Black,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // orEmpty turns a null definition or a null phonetics line into "", so the
                        // blank check below hides the line in every missing case.
                        val wordPhoneticLine = displayDef?.phoneticsDisplayLine().orEmpty()
                        if (wordPhoneticLine.isNotBlank()) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(
                                text = wordPhoneticLine,
                                color = Color(0xFF616161),
                                fontSize = 15.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }

                // Keying remember on savedVocabulary rebuilds the flag from the record whenever
                // that state changes. The toggle action receives the same flag, so it can flip the
                // star before savedVocabulary is updated.
                val isSaved = remember(savedVocabulary) { mutableStateOf(savedVocabulary != null) }
                IconButton(
                    onClick = ToggleVocabularySavedAction(viewModel, displayWord, sentence, isSaved, wordDefinitionState, savedVocabularyState)
                ) {
                    Icon(
                        imageVector = if (isSaved.value) Icons.Filled.Star else Icons.Outlined.StarOutline,
                        contentDescription = "Save Word",
                        tint = if (isSaved.value) Color(0xFFFFBF00) else Color(0xFF666666)
                    )
                }
            }
            Spacer(modifier = Modifier.height(20.dp))

            // partOfSpeech is trimmed and gets a trailing space when present. For example, " n. "
            // becomes "n. " and prefixes both definitions, while an empty value adds nothing.
            displayDef?.let { definition ->
                val pos = definition.partOfSpeech.trim().let { if (it.isNotEmpty()) "$it " else "" }

                sectionTitleChip("中文释义", Color(0xFFE3F2FD), Color(0xFF1565C0))
                Spacer(modifier = Modifier.height(6.dp))
                // The Chinese and English definition blocks always render when a definition
                // exists. A blank text shows a dash instead, so the heading is never left empty.
                Text(
                    text = pos + (definition.definitionCn.takeIf { it.isNotBlank() } ?: "—"),
                    color = Color.DarkGray,
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                )

                Spacer(modifier = Modifier.height(14.dp))
                sectionTitleChip("英文释义", Color(0xFFE8F5E9), Color(0xFF2E7D32))
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = pos + (definition.definitionEn.takeIf { it.isNotBlank() } ?: "—"),
                    color = Color.DarkGray,
                    fontSize = 16.sp,
                    lineHeight = 22.sp
                )

                // The root and phrase sections are optional and render only for non-blank text.
                if (definition.wordRoot.isNotBlank()) {
                    Spacer(modifier = Modifier.height(14.dp))
                    sectionTitleChip("词根", Color(0xFFFFF8E1), Color(0xFFF57C00))
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = definition.wordRoot,
                        color = Color.DarkGray,
                        fontSize = 15.sp,
                        lineHeight = 22.sp
                    )
                }

                if (definition.commonPhrases.isNotBlank()) {
                    Spacer(modifier = Modifier.height(14.dp))
                    sectionTitleChip("常见短语搭配", Color(0xFFF3E5F5), Color(0xFF7B1FA2))
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = definition.commonPhrases,
                        color = Color.DarkGray,
                        fontSize = 15.sp,
                        lineHeight = 22.sp
                    )
                }
            }

            Spacer(modifier = Modifier.height(22.dp))
            sectionTitleChip("原句", Color(0xFFFFF3E0), Color(0xFFE65100))
            Spacer(modifier = Modifier.height(4.dp))
            
            // Only the first case-insensitive occurrence is highlighted, and the sliced text keeps
            // the sentence's own casing. For example, with sentence "The Cat sat" and displayWord
            // "cat", indexOf returns 4 and substring(4, 7) highlights "Cat". Matching is plain
            // substring search, so "cat" would also match inside "concatenate".
            val annotatedSentence = buildAnnotatedString {
                val lowerSentence = sentence.lowercase()
                val lowerWord = displayWord.lowercase()
                val startIndex = lowerSentence.indexOf(lowerWord)
                
                // An empty displayWord gives index 0 and a zero-length highlight, so the sentence
                // is still appended in full.
                if (startIndex >= 0) {
                    append(sentence.substring(0, startIndex))
                    withStyle(SpanStyle(background = Color(0xFFFFF59D))) {
                        // The end index uses the original word's length, which assumes lowercasing
                        // left both strings the same length.
                        append(sentence.substring(startIndex, startIndex + displayWord.length))
                    }
                    append(sentence.substring(startIndex + displayWord.length))
                } else {
                    // With no match, the sentence is shown unstyled.
                    append(sentence)
                }
            }

            Text(
                text = annotatedSentence,
                color = Color.Black,
                fontSize = 16.sp,
                lineHeight = 24.sp
            )

            // Bottom spacing keeps the last line clear of the scroll container's edge.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
