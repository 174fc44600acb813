/*
 * Renders the import choices for a parsed video as a bottom sheet, plus a separate sheet that
 * shows progress while parsing, and a helper that formats durations. The user's choices live in
 * remembered Compose state and are pre-filled from the ParsedVideoInfo: subtitle on or off, which
 * subtitle, video download, and which parts to import. The part and subtitle sections are drawn
 * only when the parsed info has parts or subtitles. The confirm button passes the raw state
 * holders, not their current values, to ConfirmImportAction, which calls onConfirm.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.onebook.utils.BilibiliUrlUtils
import com.example.onebook.utils.ParsedVideoInfo
import com.example.onebook.utils.SubtitleOption

/**
 * 视频导入对话框组件。
 * @param parsedInfo 视频解析结果，包含元数据、字幕和分P列表
 * @param onConfirm 确认导入的回调，包含：字幕 URL 与扩展名、是否下载视频、是否用 Whisper 转写、选中分P的 sourceUrl 列表（无分P时为 null）
 * @param onDismiss 关闭回调
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoImportDialog(
    parsedInfo: ParsedVideoInfo,
    onConfirm: (String?, String?, Boolean, Boolean, List<String>?) -> Unit,
    onDismiss: () -> Unit
) {
    // These options are kept both as MutableState holders and as delegated vars. The UI reads and
    // writes the vars, while the holders themselves are handed to ConfirmImportAction further
    // down.
    val shouldDownloadVideoState = remember { mutableStateOf(false) }
    var shouldDownloadVideo by shouldDownloadVideoState
    // Official subtitles start switched on only when at least one subtitle exists. Otherwise the
    // user only sees the Whisper notice.
    val useOfficialSubtitlesState = remember { 
        mutableStateOf(parsedInfo.availableSubtitles.isNotEmpty()) 
    }
    var useOfficialSubtitles by useOfficialSubtitlesState
    // The default subtitle is picked in this order: a language name containing "en-orig" (case
    // ignored), then a name equal to "en", then the first entry, then null when the list is empty.
    // For example, ["zh", "en", "en-orig"] picks "en-orig", and ["zh", "ja"] picks "zh".
    val selectedSubtitleState = remember { 
        mutableStateOf<SubtitleOption?>(
            parsedInfo.availableSubtitles.find { it.languageName.contains("en-orig", ignoreCase = true) } ?:
            parsedInfo.availableSubtitles.find { it.languageName.equals("en", ignoreCase = true) } ?: 
            parsedInfo.availableSubtitles.firstOrNull()
        ) 
    }
    var selectedSubtitle by selectedSubtitleState
    var expanded by remember { mutableStateOf(false) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    val hasParts = parsedInfo.parts.isNotEmpty()
    // This is keyed on hasParts, so the remembered state resets if hasParts flips between
    // compositions. "Import all" starts checked whenever parts exist.
    var importAllParts by remember(hasParts) { mutableStateOf(hasParts) }
    // The selection starts as every part that has a sourceUrl. Parts with a null sourceUrl are
    // never selectable anywhere in this dialog.
    val selectedPartUrlsState = remember(hasParts) { 
        mutableStateOf<List<String>>(
            parsedInfo.parts.mapNotNull { it.sourceUrl }
        ) 
    }
    var selectedPartUrls by selectedPartUrlsState
    
    // 计算 BottomSheet 最大高度：屏幕高度的 92%
    val configuration = LocalConfiguration.current
    // An 800dp-tall screen gives a maximum of 736dp. The cap stops a long list of parts from
    // pushing the sheet past the screen.
    val screenHeight = configuration.screenHeightDp.dp
    val sheetMaxHeight = screenHeight * 0.92f

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        // 添加滚动状态，确保子内容可以滚动
        val scrollState = rememberScrollState()
        
        // heightIn caps the column, and verticalScroll then lets content beyond the cap scroll.
        // The navigation bar inset is applied before the 16dp padding, so both add up.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = sheetMaxHeight) // 限制最大高度
                .verticalScroll(scrollState)    // 添加垂直滚动
                .navigationBarsPadding()        // 适配底部导航条/手势区域
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text("导入视频", style = MaterialTheme.typography.titleLarge)

            // Video Info Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The thumbnail is 120dp wide with a 16:9 height and is cropped to fit. The URL
                // comes from BilibiliUrlUtils.imageUrlForCoil for the parsed video.
                val imageUrl = BilibiliUrlUtils.imageUrlForCoil(parsedInfo.video)
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .width(120.dp)
                        .aspectRatio(16f / 9f),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top) {
                    Text(
                        parsedInfo.video.title,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2
                    )
                    // The raw duration goes through formatDialogDuration, which treats it as
                    // milliseconds.
                    Text(
                        "时长：${formatDialogDuration(parsedInfo.video.duration)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            Divider()

            // Parts Selection (如果有分P列表)
            if (hasParts) {
                Text("分P选择", style = MaterialTheme.typography.titleMedium)
                
                Row(
                    modifier = Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.Start, 
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checking the box resets the selection to all parts that have URLs.
                    // Unchecking keeps whatever was selected, so three selected parts stay
                    // selected. Only when nothing is selected does it fall back to the first
                    // part's URL, or to an empty list if that part has none.
                    Checkbox(
                        checked = importAllParts,
                        onCheckedChange = { checked ->
                            importAllParts = checked
                            if (checked) {
                                // 选中全部时，更新选择列表
                                selectedPartUrls = parsedInfo.parts.mapNotNull { it.sourceUrl }
                            } else if (selectedPartUrls.isEmpty()) {
                                // 取消全选且无选择时，默认选第一个
                                selectedPartUrls = parsedInfo.parts.firstOrNull()?.sourceUrl?.let { listOf(it) } ?: emptyList()
                            }
                        }
                    )
                    Text("导入全部分P")
                }
                
                // The per-part list appears only when "import all" is off. Otherwise a count line
                // replaces it.
                if (!importAllParts) {
                    // 渲染分P列表
                    Column(
                        modifier = Modifier.fillMaxWidth(), 
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Parts without a sourceUrl are skipped here, the same way the selection
                        // lists drop them.
                        parsedInfo.parts.forEach { part ->
                            val sourceUrl = part.sourceUrl ?: return@forEach
                            // Tapping the row toggles this part. Added parts go to the end, so the
                            // list follows tap order: picking P3 and then P1 gives [P3, P1].
                            // Tapping the radio button itself instead replaces the whole selection
                            // with just this part.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // 点击整行切换选择状态
                                        selectedPartUrls = if (selectedPartUrls.contains(sourceUrl)) {
                                            selectedPartUrls.filter { it != sourceUrl }
                                        } else {
                                            selectedPartUrls + sourceUrl
                                        }
                                    },
                                horizontalArrangement = Arrangement.Start, 
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // 每个已选中的分P都显示为选中，与将要导入的列表一致
                                RadioButton(
                                    selected = sourceUrl in selectedPartUrls,
                                    onClick = { selectedPartUrls = listOf(sourceUrl) }
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = part.title, 
                                    style = MaterialTheme.typography.bodyMedium,
                                    maxLines = 2
                                )
                            }
                        }
                    }
                } else {
                    // With "import all" checked, this count equals the number of parts that have a
                    // sourceUrl.
                    Text(
                        "将导入 ${selectedPartUrls.size} 个视频", 
                        style = MaterialTheme.typography.bodySmall, 
                        color = MaterialTheme.colorScheme.secondary
                    )
                }
                
                Divider()
            }

            // Download Option
            Row(
                modifier = Modifier.fillMaxWidth(), 
                horizontalArrangement = Arrangement.Start, 
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The download choice is independent of the subtitle and part choices and starts
                // unchecked.
                Checkbox(
                    checked = shouldDownloadVideo,
                    onCheckedChange = { shouldDownloadVideo = it }
                )
                Text("下载视频（离线观看）")
            }

            // When there are no subtitles, the subtitle checkbox and dropdown are not shown, so
            // useOfficialSubtitles keeps its initial false.
            if (parsedInfo.availableSubtitles.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth(), 
                    horizontalArrangement = Arrangement.Start, 
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Checkbox(
                        checked = useOfficialSubtitles,
                        onCheckedChange = { useOfficialSubtitles = it }
                    )
                    Text("使用官方字幕")
                }
                
                // Hiding the dropdown does not clear selectedSubtitle. Switching official
                // subtitles back on shows the previous choice again.
                if (useOfficialSubtitles) {
                    ExposedDropdownMenuBox(
                        expanded = expanded,
                        onExpandedChange = { expanded = it }
                    ) {
                        // This is a read-only field used as the dropdown anchor. It shows "选择字幕"
                        // only while no subtitle is selected.
                        OutlinedTextField(
                            value = selectedSubtitle?.languageName ?: "选择字幕",
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("选择字幕语言") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                        )
                        // The menu has its own dismiss handler, so tapping outside it closes it
                        // without changing the selection.
                        ExposedDropdownMenu(
                            expanded = expanded,
                            onDismissRequest = { expanded = false }
                        ) {
                            // Each entry stores that subtitle and closes the menu in the same
                            // click.
                            parsedInfo.availableSubtitles.forEach { subtitle ->
                                DropdownMenuItem(
                                    text = { Text(subtitle.languageName) },
                                    onClick = {
                                        selectedSubtitle = subtitle
                                        expanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            } else {
                Text(
                    text = "未找到官方字幕，将使用 AI 语音识别（Whisper）。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
            }

            // Sends the selected subtitle's URL and extension, or nulls and Whisper when official
            // subtitles are off; the part URLs go only when there are parts.
            val buttonAction = ConfirmImportAction(
                onConfirm, hasParts, useOfficialSubtitlesState, selectedSubtitleState,
                shouldDownloadVideoState, selectedPartUrlsState
            )

            // The action object is rebuilt on every recomposition, but it receives the same
            // remembered state holders each time.
            Button(onClick = buttonAction, modifier = Modifier.fillMaxWidth()) {
                Text("确认导入")
            }
            
            // 底部留白
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * 加载状态弹窗
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportLoadingDialog(onDismiss: () -> Unit) {
    // skipPartiallyExpanded opens the sheet fully at once, with no half-height stop. Dismissing it
    // only calls onDismiss.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The spinner is indeterminate because no progress value is passed.
            CircularProgressIndicator()
            Text("正在解析视频...", style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * 格式化对话框内的时长展示。
 */
private fun formatDialogDuration(durationMs: Long): String {
    // Integer division drops leftover milliseconds, so 59,999 ms shows as 00:59.
    val totalSeconds = durationMs / 1000
    // Minutes are not folded into hours: 3,725,000 ms is 3725 s, which shows as 62:05. A negative
    // input would show negative fields.
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // %02d pads to at least two digits but does not truncate, so 125 minutes prints as "125".
    return String.format("%02d:%02d", minutes, seconds)
}
