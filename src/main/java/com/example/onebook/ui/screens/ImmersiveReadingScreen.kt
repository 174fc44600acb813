/*
 * Shows a full-screen reading overlay for one sentence at a time, with a cover image, vocabulary
 * cards, the highlighted sentence and playback controls. The caller owns the reading state: it
 * passes the sentence, vocabulary, playing flag and speed in, and gets every navigation, play,
 * speed and close action back through callbacks. Only the three show/hide toggles are kept
 * locally, in remembered state. Sentence words that match a vocabulary entry are colored by
 * getLevelColor, the same mapping WordCard uses, so a highlighted word and its card share a color.
 * The sentence font shrinks one step per layout pass until the text fits, and the text stays
 * hidden until that search settles.
 */
package com.example.onebook.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.rememberAsyncImagePainter
import com.example.onebook.data.local.entities.WordLevel
import java.io.File

/**
 * Fades the whole overlay in and out with isVisible; the white background and zIndex of 100 place
 * it above sibling content in the same parent layout.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ImmersiveReadingScreen(
    isVisible: Boolean,
    coverPath: String?,
    sentence: String,
    vocabulary: List<WordLevel>,
    isPlaying: Boolean,
    playbackSpeed: Float,
    onNextSentence: () -> Unit,
    onPrevSentence: () -> Unit,
    onTogglePlay: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onClose: () -> Unit
) {
    // State for UI toggles
    var showBackground by remember { mutableStateOf(true) }
    // These toggles are remembered outside AnimatedVisibility, so a choice made here survives
    // hiding and reshowing the overlay while this composable stays in composition.
    var showWordCards by remember { mutableStateOf(true) }
    var showText by remember { mutableStateOf(true) }

    AnimatedVisibility(
        visible = isVisible,
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .zIndex(100f),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The controls row takes a fixed height and the rest is split 1 to 0.8 by weight, so 900dp
        // left over gives 500dp to the image area and 400dp to the text area.
        Column(modifier = Modifier.fillMaxSize()) {
            // 1. Top Area: Background + Word Cards
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(Color.LightGray)
            ) {
                // Background Image Layer
                if (showBackground && coverPath != null) {
                    // Crop fills the box and trims the image edges; with no cover path, or with
                    // the toggle off, the light gray background shows instead.
                    Image(
                        painter = rememberAsyncImagePainter(File(coverPath)),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }

                // Word Cards Overlay
                if (showWordCards) {
                    // Declared after the image, this layer draws over it and scrolls vertically
                    // when the cards are taller than the area.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        // FlowRow wraps cards onto new lines as width runs out, which is why the
                        // screen opts into ExperimentalLayoutApi.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Cards follow the vocabulary list order, and a word listed twice gets
                            // two cards.
                            vocabulary.forEach { word ->
                                WordCard(word)
                            }
                        }
                    }
                }

                // Close Button (Top Right)
                IconButton(
                    onClick = onClose,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    // Declared last in the Box, the close button draws on top of the image and
                    // cards and stays fixed while the cards scroll.
                    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                }
            }

            // 2. Middle Area: Text Display
            Box(
                modifier = Modifier
                    .weight(0.8f)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // With the text hidden, this area keeps its weighted height, so the image and
                // controls do not move.
                if (showText) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        // Rebuilt only when the sentence or vocabulary list changes, not on every
                        // recomposition triggered by font-size steps.
                        val textToDisplay = remember(sentence, vocabulary) {
                            buildAnnotatedString {
                                // Split keeping delimiters to preserve spaces
                                val regex = Regex("(?<=\\s)|(?=\\s)")
                                // The lookarounds match the empty positions before and after each
                                // whitespace character, so spaces become their own parts and
                                // nothing is lost; "Hello, world!" splits into "Hello,", " " and
                                // "world!".
                                val parts = sentence.split(regex)

                                parts.forEach { part ->
                                    val cleanWord = part.replace(Regex("[^a-zA-Z']"), "").lowercase()
                                    // Only ASCII letters and apostrophes survive in the sentence
                                    // token, so "World!" is compared as "world" and "well-known"
                                    // as "wellknown". The vocabulary word is only lowercased, and
                                    // the first matching entry wins.
                                    val wordVo = vocabulary.find { it.word.lowercase() == cleanWord }

                                    if (wordVo != null) {
                                        val colorObj = getLevelColor(wordVo.cefrLevel ?: "")
                                        // The original part is appended, punctuation included, so
                                        // for "world!" the "!" is also bold and colored.
                                        withStyle(SpanStyle(color = colorObj, fontWeight = FontWeight.Bold)) {
                                            append(part)
                                        }
                                    } else {
                                        append(part)
                                    }
                                }
                            }
                        }

                        // Keyed on the sentence, so each new sentence restarts the search at 32sp
                        // and hidden. A change to the vocabulary alone keeps the current size.
                        var fontSize by remember(sentence) { mutableStateOf(32.sp) }
                        var readyToDraw by remember(sentence) { mutableStateOf(false) }

                        // Line height follows the font size, so 32sp text gets 44.8sp lines and
                        // each shrink step tightens the lines too.
                        Text(
                            text = textToDisplay,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontSize = fontSize,
                                lineHeight = fontSize * 1.4f
                            ),
                            textAlign = TextAlign.Start,
                            modifier = Modifier
                                .fillMaxWidth()
                                .drawWithContent {
                                    // Drawing is skipped until the size search ends, so the
                                    // oversized intermediate layouts never flash on screen.
                                    if (readyToDraw) drawContent()
                                },
                            onTextLayout = { result ->
                                if (result.hasVisualOverflow && fontSize > 1.sp) {
                                    // Each overflowing layout lowers the size by 1sp and the new
                                    // size triggers another layout, so text that fits at 28sp
                                    // passes through 32, 31, 30 and 29 before it is shown.
                                    if (fontSize <= 16.sp) {
                                        // Overflow at 16sp or below ends the stepping at once and
                                        // jumps straight to 1sp.
                                        fontSize = 1.sp // Tiny Text
                                        readyToDraw = true // Show tiny text
                                    } else {
                                        // Changing this state recomposes the Text and calls
                                        // onTextLayout again, and that loop drives the search.
                                        fontSize = (fontSize.value - 1).sp
                                    }
                                } else if (fontSize == 1.sp) {
                                    // At 1sp the overflow branch is closed by its fontSize > 1.sp
                                    // check, so the text is shown even if it still overflows.
                                    readyToDraw = true // Show valid tiny text
                                } else {
                                    // Valid font size < 32sp
                                    readyToDraw = true
                                }
                            }
                        )
                    }
                }
            }

            // 3. Bottom Controls
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(80.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 1. Background Toggle
                Column(
                    modifier = Modifier.clickable { showBackground = !showBackground },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Label color reflects the toggle, black when on and gray when off, and the
                    // line below states the current setting.
                    Text("背景图", color = if (showBackground) Color.Black else Color.Gray, fontSize = 12.sp)
                    Text(if (showBackground) "开启" else "关闭", color = Color.Gray, fontSize = 10.sp)
                }

                // 2. Word Cards Toggle
                Column(
                    modifier = Modifier.clickable { showWordCards = !showWordCards },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("单词卡", color = if (showWordCards) Color.Black else Color.Gray, fontSize = 12.sp)
                    Text(if (showWordCards) "开启" else "关闭", color = Color.Gray, fontSize = 10.sp)
                }

                // 3. Playback Controls (Prev, Play/Pause, Next)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Prev
                    FilledIconButton(
                        onClick = onPrevSentence,
                        modifier = Modifier.size(36.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f)
                        )
                    ) {
                        Icon(Icons.Default.SkipPrevious, contentDescription = "Prev", modifier = Modifier.size(24.dp))
                    }
                    
                    // Play/Pause (Larger)
                    IconButton(
                        onClick = onTogglePlay,
                        modifier = Modifier
                            .size(48.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape)
                    ) {
                        // The icon follows isPlaying from the caller; a tap only calls
                        // onTogglePlay, so the icon changes only after the caller passes the new
                        // flag.
                        Icon(
                            if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = "Play/Pause",
                            tint = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier.size(32.dp)
                        )
                    }

                    // Next
                    FilledIconButton(
                        onClick = onNextSentence,
                        modifier = Modifier.size(36.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.9f)
                        )
                    ) {
                        Icon(Icons.Default.SkipNext, contentDescription = "Next", modifier = Modifier.size(24.dp))
                    }
                }

                // 4. Playback Speed
                Column(
                    modifier = Modifier.clickable {
                        // The speed cycles 1 to 2 to 4 to 0.5 and back to 1 using exact Float
                        // matches, so any other value, such as 1.5, resets to 1.0.
                        val nextSpeed = when (playbackSpeed) {
                            1.0f -> 2.0f
                            2.0f -> 4.0f
                            4.0f -> 0.5f
                            0.5f -> 1.0f
                            else -> 1.0f
                        }
                        // The speed is not stored here; the label changes only when the caller
                        // passes the new playbackSpeed back in.
                        onSpeedChange(nextSpeed)
                    },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("倍速", fontSize = 12.sp)
                    // Uses the Float's own text form, so speeds read as "1.0x" or "0.5x".
                    Text("${playbackSpeed}x", color = Color.Gray, fontSize = 10.sp)
                }

                // 5. Text Display Toggle
                Column(
                    modifier = Modifier.clickable { showText = !showText },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Hiding the text removes the Text and its remembered size state, so showing
                    // it again restarts the fit search at 32sp.
                    Text("显示", color = if (showText) Color.Black else Color.Gray, fontSize = 12.sp)
                    Text(if (showText) "有字" else "无字", color = Color.Gray, fontSize = 10.sp)
                }
            }
        }
    }
}

/**
 * Shows one vocabulary entry as a padded, shadowed card: the word in its level color, then
 * partOfSpeech and definitionCn in gray, with null fields shown as empty text. For example, a null
 * partOfSpeech with definition "x" reads ": . x", and both present read ": n. x".
 */
@Composable
fun WordCard(word: WordLevel) {
    Surface(
        modifier = Modifier.padding(4.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            val colorObj = getLevelColor(word.cefrLevel ?: "")
            Text(
                text = word.word,
                color = colorObj,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp
            )
            Spacer(modifier = Modifier.width(4.dp))
            Text(
                text = ": ${word.partOfSpeech ?: ""}. ${word.definitionCn ?: ""}",
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Maps a level code from A1 to C2 to a text color, used both for sentence highlights and for card
 * words. Matching is exact and case-sensitive, so "b1", " B1" or any unknown code falls through to
 * black.
 */
fun getLevelColor(level: String): Color {
    return when (level) {
        "A1" -> Color(0xFF8BC34A) // Light Green 500
        "A2" -> Color(0xFF4CAF50) // Green 500
        "B1" -> Color(0xFF03A9F4) // Light Blue 500
        "B2" -> Color(0xFF2196F3) // Blue 500
        "C1" -> Color(0xFFFF9800) // Orange 500
        "C2" -> Color(0xFFF44336) // Red 500
        else -> Color.Black
    }
}
