/*
 * Compose overlays for the reader screen: the top and bottom control bars, two status banners, the
 * table-of-contents and bookmark-removal sheets, and two dialogs. Each overlay receives its data
 * and visibility from the caller and reports taps only through callbacks, so the caller holds all
 * reading state and decides when each overlay appears. The bars and the AI prompt fade in and out
 * through AnimatedVisibility. The other overlays appear or disappear only by being composed or
 * not, or by a null check. PageJumpDialog keeps its typed text in remembered state, which resets
 * each time the dialog leaves composition.
 */
package com.example.onebook.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.List as ListIcon
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onebook.data.local.entities.Chapter

@Composable
fun ReaderTopBar(
    visible: Boolean,
    onBackClick: () -> Unit,
    onToggleImmersiveMode: () -> Unit,
    onShowToc: () -> Unit,
    onBookmark: () -> Unit,
    onOpenSettings: () -> Unit,
    onPrint: () -> Unit,
    isPlaying: Boolean,
    isAudioAvailable: Boolean,
    onTogglePlayPause: () -> Unit,
    modifier: Modifier = Modifier
) {
    // When visible turns false the row fades out and then leaves composition, so none of its
    // buttons can receive clicks while hidden.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The status-bar inset keeps the buttons below the system status bar. Bottom padding is
        // zero, so the bar's height is set only by its buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularIconButton(onClick = onBackClick, icon = Icons.Default.ArrowBack, contentDescription = "Back")
            // The outer SpaceBetween pins Back to the start edge and pushes this group of six
            // buttons to the end edge, 8 dp apart.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                CircularIconButton(onClick = onToggleImmersiveMode, icon = Icons.Default.AutoAwesome, contentDescription = "Immersive Mode")
                CircularIconButton(onClick = onShowToc, icon = Icons.Default.ListIcon, contentDescription = "TOC")
                CircularIconButton(onClick = onBookmark, icon = Icons.Default.BookmarkBorder, contentDescription = "Bookmark")
                CircularIconButton(onClick = onOpenSettings, icon = Icons.Default.Settings, contentDescription = "Settings")
                CircularIconButton(onClick = onPrint, icon = Icons.Default.Share, contentDescription = "Export PDF")
                // Icon and label follow isPlaying: while playing the button shows Pause, so a tap
                // means stop. Otherwise it shows PlayArrow.
                val audioIcon = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow
                val audioDesc = if (isPlaying) "Pause" else "Play"
                // isAudioAvailable changes only the tint. The button stays clickable and
                // onTogglePlayPause still fires when audio is unavailable, so the caller must
                // handle that case itself.
                val iconTint = if (isAudioAvailable) MaterialTheme.colorScheme.primary else Color.Gray
                CircularIconButton(onClick = onTogglePlayPause, icon = audioIcon, contentDescription = audioDesc, tint = iconTint)
            }
        }
    }
}

@Composable
fun ReaderBottomBar(
    visible: Boolean,
    currentChapterIndex: Int,
    totalChapters: Int,
    onPrevChapter: () -> Unit,
    onNextChapter: () -> Unit,
    onPrevSentence: () -> Unit,
    onNextSentence: () -> Unit,
    onPageClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // A fixed 32 dp bottom padding, rather than a navigation-bar inset, lifts the row off the
        // screen edge. Chapter buttons sit at the outer ends and sentence buttons sit just inside
        // them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 32.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularIconButton(onClick = onPrevChapter, icon = Icons.Default.NavigateBefore, contentDescription = "Prev Chapter")
            CircularIconButton(onClick = onPrevSentence, icon = Icons.Default.SkipPrevious, contentDescription = "Prev Sentence")
            // currentChapterIndex is zero-based, so index 0 of 12 chapters reads "1 / 12". Nothing
            // is clamped: index 12 of 12 reads "13 / 12", and an empty book reads "1 / 0".
            BulletPageTag(text = "${currentChapterIndex + 1} / $totalChapters", onClick = onPageClick)
            CircularIconButton(onClick = onNextSentence, icon = Icons.Default.SkipNext, contentDescription = "Next Sentence")
            CircularIconButton(onClick = onNextChapter, icon = Icons.Default.NavigateNext, contentDescription = "Next Chapter")
        }
    }
}

@Composable
fun ReaderAnalyzingBanner(
    analyzingWord: String?,
    modifier: Modifier = Modifier
) {
    // A null word removes the banner at once with no fade, unlike the bars. It uses the same 80 dp
    // top offset and surface styling as ReaderAiAnalysisPrompt.
    if (analyzingWord != null) {
        Surface(
            modifier = modifier
                .padding(top = 80.dp)
                .wrapContentSize(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 6.dp
        ) {
            // The word being analysed is placed before a fixed status label, so the label reads
            // the same for every word.
            Text(
                text = "$analyzingWord 语境词义分析中....",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun ReaderAiAnalysisPrompt(
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    // Here the padding goes on the AnimatedVisibility modifier rather than on the Surface, and it
    // is added after any padding the caller passes in.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.padding(top = 80.dp),
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            tonalElevation = 6.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An indeterminate 16 dp spinner with a 2 dp stroke. It only signals that work is
                // ongoing and shows no progress value.
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(modifier = Modifier.width(12.dp))
                Text("沉浸式阅读 AI 语境分析中...", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderTocSheet(
    sheetState: SheetState,
    chapters: List<Chapter>,
    currentChapterPath: String?,
    onDismiss: () -> Unit,
    onChapterClick: (Chapter) -> Unit
) {
    // The caller supplies sheetState, so the caller can animate the sheet closed. Swiping down or
    // tapping the scrim calls onDismiss. Tapping a chapter calls only onChapterClick and does not
    // dismiss the sheet, so closing it after a jump is the caller's job.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp)) {
            // The current chapter is matched by contentPath rather than by position, so every
            // entry sharing that path is highlighted. A null currentChapterPath highlights none
            // unless a chapter's path is also null.
            items(chapters) { chapter ->
                val isCurrent = chapter.contentPath == currentChapterPath
                // Colour and weight switch together, so the current chapter stands out by both
                // primary colour and bold text.
                val textColor = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                val textWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
                Text(
                    text = chapter.title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = textWeight,
                    color = textColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onChapterClick(chapter) }
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderDeleteDialog(
    word: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The sheet state is remembered locally, so the caller cannot animate this sheet closed. It
    // disappears only when the caller stops composing it.
    val sheetState = rememberModalBottomSheetState()
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "取消收藏？",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            Text(
                text = "确定要取消收藏“$word”吗？",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 32.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The cancel button and a swipe-down both call onDismiss, so the caller cannot
                // tell them apart. onConfirm does not call onDismiss, so after confirming the
                // caller must remove the sheet itself.
                FilledTonalButton(
                    onClick = onDismiss,
                    modifier = Modifier.weight(1f)
                ) { Text("算了") }
                // Both buttons have weight 1f, so they split the row width equally after the 16 dp
                // gap.
                Button(
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f)
                ) { Text("是的") }
            }
            // This spacer lies inside the navigation-bar padding, so it adds 24 dp of space below
            // the buttons on top of the system inset.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

@Composable
fun ReaderDebugDialog(
    log: String,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text("AI 原始返回内容（线性日志）") },
        text = {
            LazyColumn(modifier = Modifier.height(300.dp)) {
                // The log is split only on "\n", so a "\r\n" log keeps a trailing "\r" on each
                // line. Blank and whitespace-only lines are dropped, and an empty log shows an
                // empty list. The fixed 300 dp height makes long logs scroll inside the dialog.
                items(log.split("\n").filter { it.isNotBlank() }) { line ->
                    Text(
                        text = line,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 11.sp,
                            lineHeight = 14.sp,
                            color = MaterialTheme.colorScheme.outline
                        ),
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }
            }
        }
    )
}

@Composable
fun PageJumpDialog(
    currentChapterIndex: Int,
    totalChapters: Int,
    onDismiss: () -> Unit,
    onJump: (Int) -> Unit
) {
    // The field starts empty, which keeps the confirm button disabled. Because remember has no
    // key, the text survives recomposition but not the dialog being removed and shown again.
    var textInput by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = textInput.isNotEmpty(),
                onClick = {
                    val target = textInput.toIntOrNull()
                    if (target != null && target in 1..totalChapters) {
                        // The user types a one-based number, converted here to a zero-based index:
                        // typing "3" with 10 chapters calls onJump(2) and then onDismiss. Input
                        // such as "0", "11", or a digit string too long for Int (toIntOrNull
                        // returns null) is ignored, and the dialog stays open with no message.
                        // When totalChapters is 0 the range 1..0 is empty, so no input jumps.
                        onJump(target - 1)
                        onDismiss()
                    }
                }
            ) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("跳转页码") },
        text = {
            Column {
                // The range shown in the prompt uses the same totalChapters bound that the confirm
                // button checks.
                Text("请输入页码 (1-$totalChapters):")
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedTextField(
                    value = textInput,
                    onValueChange = { newValue ->
                        if (newValue.all { it.isDigit() }) {
                            // A change is accepted only if every character is a digit, so a paste
                            // containing any other character is rejected whole and the previous
                            // text stays. all() is true for an empty string, so clearing the field
                            // is still allowed.
                            textInput = newValue
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
            }
        }
    )
}
