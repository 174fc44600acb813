/*
 * Draws the reader chrome over the EPUB view without owning any reading state: visibility flags,
 * settings and chapter values all come from the caller, and every user action goes back out
 * through a callback. The only local state is which settings category is open. The tap-outside
 * handler, the category chips and ReadiumSettingRow all read and clear that one value. A settings
 * edit is sent as a whole copied ReaderSettings to onSettingsChange, so chips show the new choice
 * only after the caller passes the updated object back in. The error toast hides itself by calling
 * onDismissAiError after a delay tied to the current message.
 */
package com.example.onebook.ui.readium

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.onebook.data.model.ReaderFontFamily
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.ReaderTheme
import com.example.onebook.data.model.TextAlignment
import com.example.onebook.ui.screens.CircularIconButton
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Compose overlay drawn over the Readium EPUB navigator.
 * Handles the top and bottom bars, the settings panel, the chapter picker and the AI error toast.
 */
@Composable
fun ReadiumEpubOverlay(
    showControls: Boolean,
    showSettings: Boolean,
    onDismissSettings: () -> Unit,
    onBackClick: () -> Unit,
    onOpenSettings: () -> Unit,
    isPlaying: Boolean,
    isAudioAvailable: Boolean,
    onTogglePlayPause: () -> Unit,
    onPrevSentence: () -> Unit,
    onNextSentence: () -> Unit,
    readerSettings: ReaderSettings,
    onSettingsChange: (ReaderSettings) -> Unit,
    currentChapterIndex: Int,
    totalChapters: Int,
    onPageClick: () -> Unit,
    showChapterPicker: Boolean,
    onDismissChapterPicker: () -> Unit,
    chapterTitles: List<String>,
    onChapterSelected: (Int) -> Unit,
    aiErrorToastMessage: String? = null,
    onDismissAiError: () -> Unit = {}
) {
    // Holds the key of the open settings category, or null when only the category row shows. It is
    // not cleared when showSettings turns false, so reopening the panel shows the category that
    // was last open.
    var expandedCategory by remember { mutableStateOf<String?>(null) }

    // Auto-dismiss AI error toast after 3 seconds
    LaunchedEffect(aiErrorToastMessage) {
        // The effect is keyed on the message, so a new message cancels the pending wait and starts
        // a fresh 3000 ms. A null message starts no wait at all.
        if (aiErrorToastMessage != null) {
            delay(3000)
            // Reached only if the message stayed the same for the whole delay. The toast
            // disappears only once the caller passes null back in.
            onDismissAiError()
        }
    }

    // Children draw in declaration order, so the settings panel, declared after the bars and
    // toast, sits above them. Its full-size click layer also takes taps aimed at them.
    Box(Modifier.fillMaxSize()) {
        // Top bar (back only) + bottom bar
        Column(Modifier.fillMaxSize()) {
            // Both bars are driven by the same showControls flag, so they always fade in and out
            // together.
            AnimatedVisibility(
                visible = showControls,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.fillMaxWidth()
            ) {
                // Status bar inset padding keeps the back button below the system status bar.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .windowInsetsPadding(WindowInsets.statusBars)
                        .padding(start = 16.dp, end = 16.dp, top = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularIconButton(
                        onClick = onBackClick,
                        icon = Icons.Default.ArrowBack,
                        contentDescription = "返回"
                    )
                }
            }

            // Page area fills remaining space so bottom bar sits at bottom edge
            Spacer(Modifier.weight(1f))

            // Bottom: page bar + audio bar
            AnimatedVisibility(
                visible = showControls,
                enter = fadeIn(),
                exit = fadeOut(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    tonalElevation = 2.dp,
                    shadowElevation = 8.dp
                ) {
                    // navigationBarsPadding keeps the controls above the system navigation bar,
                    // while the Surface colour still extends behind it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Shows a 1-based chapter number: index 0 of 12 chapters reads "1 / 12".
                        // Tapping it only calls onPageClick, and the picker opens only if the
                        // caller then sets showChapterPicker.
                        Text(
                            text = "${currentChapterIndex + 1} / $totalChapters",
                            modifier = Modifier.clickable(onClick = onPageClick).padding(8.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Pushes the audio and settings buttons to the right edge, whatever the
                        // width of the chapter label.
                        Spacer(Modifier.weight(1f))
                        // The three sentence controls appear only when audio is available. The
                        // settings button is shown either way.
                        if (isAudioAvailable) {
                            IconButton(onClick = onPrevSentence) {
                                Icon(Icons.Default.KeyboardArrowLeft, contentDescription = null)
                            }
                            IconButton(onClick = onTogglePlayPause) {
                                // Playback state is shown as a text glyph chosen from isPlaying
                                // rather than an icon.
                                Text(if (isPlaying) "❚❚" else "▶")
                            }
                            IconButton(onClick = onNextSentence) {
                                Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
                            }
                        }
                        // Only reports the tap; the panel below renders once the caller turns
                        // showSettings on.
                        IconButton(onClick = onOpenSettings) {
                            Icon(Icons.Default.Settings, contentDescription = null)
                        }
                    }
                }
            }
        }

        // AI error toast — overlay on top-right
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 56.dp, end = 16.dp)
        ) {
            AnimatedVisibility(
                visible = aiErrorToastMessage != null,
                enter = slideInHorizontally { it } + fadeIn(),
                exit = slideOutHorizontally { it } + fadeOut()
            ) {
                // Needed so Text receives a smart-cast non-null String.
                if (aiErrorToastMessage != null) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp,
                        shadowElevation = 4.dp
                    ) {
                        Text(
                            text = aiErrorToastMessage,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        // Settings panel — tapping outside first collapses the open category, then dismisses
        if (showSettings) {
            // This full-screen clickable layer catches every tap outside the sheet, including taps
            // on the bars underneath.
            Box(
                Modifier.fillMaxSize().clickable {
                    // Example: with "theme" open, the first outside tap closes only the value row,
                    // and a second tap calls onDismissSettings.
                    if (expandedCategory != null) expandedCategory = null
                    else onDismissSettings()
                }
            ) {
                // Sheet content — floats above bottom bar
                Column(
                    Modifier.align(Alignment.BottomCenter).clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { /* eat click */ }.padding(start = 16.dp, end = 16.dp, bottom = 88.dp)
                ) {
                    // Expanded value options — shown above the category row so they don't cover it
                    AnimatedVisibility(visible = expandedCategory != null) {
                        // The value card sits above the category row with a nearly opaque surface
                        // (alpha 0.98), so the page shows only faintly through it.
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            // Passes a callback that clears the open category, so picking any
                            // value collapses the panel back to the category row.
                            expandedCategory?.let { category ->
                                ReadiumSettingRow(category, readerSettings, onSettingsChange) {
                                    expandedCategory = null
                                }
                            }
                        }
                    }

                    // Category row — always visible at bottom of sheet
                    Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f))) {
                        // Scrolls horizontally so every category chip stays reachable when they
                        // are wider than the screen.
                        Row(
                            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Tapping the open category closes it, and tapping another switches to
                            // it, so at most one is open at a time. The chip text is the key
                            // itself, the same string ReadiumSettingRow matches on.
                            ReadiumSettingCategory.entries.forEach { cat ->
                                Surface(
                                    onClick = {
                                        expandedCategory = if (expandedCategory == cat.key) null else cat.key
                                    },
                                    shape = RoundedCornerShape(12.dp),
                                    color = if (expandedCategory == cat.key) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
                                ) {
                                    Text(
                                        text = cat.key,
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                        color = if (expandedCategory == cat.key) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // Chapter Picker BottomSheet
        if (showChapterPicker) {
            // Swipe-down or outside-tap dismissal goes to onDismissChapterPicker. The sheet stays
            // only while the caller keeps showChapterPicker true.
            ModalBottomSheet(onDismissRequest = onDismissChapterPicker) {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
                    // ChapterPickerItems returns a function on the list scope, and invoking it
                    // with this adds the chapter rows to the LazyColumn.
                    ChapterPickerItems(chapterTitles, currentChapterIndex, onChapterSelected, onDismissChapterPicker, 0)(this)
                }
            }
        }
    }
}

/**
 * Shows the choices for one category key as FilterChips. Each chip is marked selected by comparing
 * its value with the current settings. A click sends a copy of the settings with that one field
 * changed, then calls onDismiss to close the value row.
 */
@Composable
private fun ReadiumSettingRow(
    category: String,
    settings: ReaderSettings,
    onSettingsChange: (ReaderSettings) -> Unit,
    onDismiss: () -> Unit
) {
    // Horizontal scrolling lets longer option lists, such as the seven CEFR levels, fit on narrow
    // screens.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A key matching no branch leaves the row empty. A stored value not in a list, such as
        // fontSize 120, leaves no chip selected. Line height is compared with a 0.01 tolerance
        // because it is a Float: a stored 1.4999 still selects the 1.5 chip.
        when (category) {
            "theme" -> ReaderTheme.entries.forEach { theme ->
                FilterChip(selected = settings.theme == theme, onClick = { onSettingsChange(settings.copy(theme = theme)); onDismiss() }, label = { Text(theme.displayName) })
            }
            "align" -> TextAlignment.entries.forEach { align ->
                FilterChip(selected = settings.textAlignment == align, onClick = { onSettingsChange(settings.copy(textAlignment = align)); onDismiss() }, label = { Text(align.displayName) })
            }
            "fontFamily" -> ReaderFontFamily.entries.forEach { font ->
                FilterChip(selected = settings.fontFamily == font, onClick = { onSettingsChange(settings.copy(fontFamily = font)); onDismiss() }, label = { Text(font.displayName) })
            }
            "fontSize" -> listOf(80, 100, 150, 200, 250, 300).forEach { pct ->
                FilterChip(selected = settings.fontSize == pct, onClick = { onSettingsChange(settings.copy(fontSize = pct)); onDismiss() }, label = { Text("$pct%") })
            }
            "lineHeight" -> listOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f).forEach { v ->
                FilterChip(selected = abs(settings.lineHeight - v) < 0.01f, onClick = { onSettingsChange(settings.copy(lineHeight = v)); onDismiss() }, label = { Text(String.format("%.1f", v)) })
            }
            "margin" -> listOf(0, 12, 24, 36, 50).forEach { px ->
                FilterChip(selected = settings.sideMargin == px, onClick = { onSettingsChange(settings.copy(sideMargin = px)); onDismiss() }, label = { Text("${px}px") })
            }
            "wordAnnotations" -> listOf("关闭" to 0, "高亮" to 1, "释义" to 2).forEach { (label, mode) ->
                FilterChip(selected = settings.wordAnnotationsMode == mode, onClick = { onSettingsChange(settings.copy(wordAnnotationsMode = mode)); onDismiss() }, label = { Text(label) })
            }
            "aiLanguage" -> listOf("Chinese" to "Chinese", "English" to "English").forEach { (label, value) ->
                FilterChip(selected = settings.aiDefinitionLanguage == value, onClick = { onSettingsChange(settings.copy(aiDefinitionLanguage = value)); onDismiss() }, label = { Text(label) })
            }
            "cefr" -> listOf("None","A1","A2","B1","B2","C1","C2").forEach { level ->
                FilterChip(selected = settings.cefrLevel == level, onClick = {
                    val newSettings = if (level != "None" && settings.wordAnnotationsMode == 0) {
                        // Choosing a level other than "None" while annotation mode is 0 also sets
                        // mode 1, the second option in the wordAnnotations row. For example,
                        // choosing "B2" at mode 0 yields cefrLevel B2 with mode 1.
                        settings.copy(cefrLevel = level, wordAnnotationsMode = 1) // auto-enable highlight
                    } else {
                        // In every other case the annotation mode is left as it is, so choosing
                        // "None" never turns annotations off.
                        settings.copy(cefrLevel = level)
                    }
                    onSettingsChange(newSettings); onDismiss()
                }, label = { Text(level) })
            }
            "annotation" -> listOf(80, 100, 140, 200).forEach { pct ->
                FilterChip(selected = settings.annotationSpacing == pct, onClick = { onSettingsChange(settings.copy(annotationSpacing = pct)); onDismiss() }, label = { Text("$pct%") })
            }
        }
    }
}
