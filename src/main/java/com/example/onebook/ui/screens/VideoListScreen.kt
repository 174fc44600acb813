/*
 * Video library screen driven by VideoViewModel flows: categories, selected category, videos, and
 * the import, batch and transcription states. Local MutableState holders control selection mode,
 * the selected ids and which sheet or dialog is showing. The small action classes are given these
 * holders to flip. Adding a link runs from the add sheet to the link dialog, where parsing sets
 * isLoading. A non-null importState then closes the link dialog and opens the import dialog.
 * Deleting or moving acts on selectedIds first and then runs the selection-mode toggle.
 */
package com.example.onebook.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DriveFileMove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoViewModel
import com.example.onebook.utils.BilibiliUrlUtils
import kotlinx.coroutines.launch

/**
 * The video library: category chips, the videos of the selected category, multi-select to move
 * (tag) or delete, and the add sheet (link, file picker, photo picker).
 */
@Composable
fun VideoListScreen(
    onVideoClick: (VideoResource) -> Unit,
    viewModel: VideoViewModel = hiltViewModel()
) {
    // Kept as a State, not a delegated value, so it can be handed to CategoryList in the move
    // dialog.
    val categories = viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val videos by viewModel.videos.collectAsState()
    val importState by viewModel.importState.collectAsState()
    val batchProgress by viewModel.batchImportProgress.collectAsState()
    val transcribeState by viewModel.transcribeState.collectAsState()
    // Only the row whose id matches this value shows a transcription status line.
    val processingVideoId by viewModel.processingVideoId.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val selectionMode = remember { mutableStateOf(false) }
    // An immutable set that is replaced on every change, so Compose sees a new value. An id
    // appears in it at most once.
    val selectedIds = remember { mutableStateOf(emptySet<Long>()) }
    val showAddSheet = remember { mutableStateOf(false) }
    val showLinkDialog = remember { mutableStateOf(false) }
    val showAddCategoryDialog = remember { mutableStateOf(false) }
    val newCategoryName = remember { mutableStateOf("") }
    val showMoveDialog = remember { mutableStateOf(false) }
    val batchTargetCategory = remember { mutableStateOf("") }
    // isLoading and errorMessage are shared by the link dialog, the parse callback and the loading
    // dialog.
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Shared by both pickers' callbacks, so a file and a gallery pick report the same snackbar.
    val onImported: () -> Unit = { scope.launch { snackbarHostState.showSnackbar("已导入本地视频") } }
    // One launcher opens the document picker and one opens the system photo picker.
    val localFileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(), LocalFileLauncherCallback(viewModel, onImported)
    )
    val pickMediaLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(), PickMediaLauncherCallback(viewModel, onImported)
    )
    // A parse result ends the loading state and replaces the link dialog with the import sheet.
    LaunchedEffect(importState) {
        // A null importState does nothing here, so clearing the import state does not reopen the
        // link dialog.
        if (importState != null) {
            isLoading.value = false
            showLinkDialog.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selectionMode.value) "已选 ${selectedIds.value.size} 个" else "视频") },
                actions = {
                    if (selectionMode.value && selectedIds.value.isNotEmpty()) {
                        IconButton(onClick = { showMoveDialog.value = true }) { Icon(Icons.Default.DriveFileMove, "移动到分类") }
                        // deleteVideosByIds receives the current set before the selection-mode
                        // toggle runs.
                        IconButton(onClick = {
                            viewModel.deleteVideosByIds(selectedIds.value)
                            ToggleSelectionModeAction(selectionMode, selectedIds)()
                        }) { Icon(Icons.Default.Delete, "删除所选") }
                    }
                    IconButton(onClick = { showAddCategoryDialog.value = true }) { Icon(Icons.Default.CreateNewFolder, "添加分类") }
                    IconButton(onClick = ToggleSelectionModeAction(selectionMode, selectedIds)) { SelectionModeIcon(selectionMode) }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = ShowAddSheetAction(selectionMode, showAddSheet)) { Icon(Icons.Default.Add, "添加视频") }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The bar shows only while batchProgress is non-null. With a total of 0 the fraction
            // is 0f instead of a division by zero, and 3 of 12 gives 0.25.
            batchProgress?.let { progress ->
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text("批量导入「${progress.category}」：${progress.completed}/${progress.total}")
                    LinearProgressIndicator(
                        progress = { if (progress.total > 0) progress.completed.toFloat() / progress.total else 0f },
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip counts as selected when its name equals selectedCategory.
                items(categories.value) { category ->
                    FilterChip(
                        selected = category == selectedCategory,
                        onClick = { viewModel.selectCategory(category) },
                        label = { Text(category) }
                    )
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps each row's state with its video when the list changes. Inside
                // a row, toggle adds the id if it is absent and removes it if it is present.
                items(videos, key = { it.id }) { video ->
                    val toggle = {
                        selectedIds.value = if (video.id in selectedIds.value) selectedIds.value - video.id else selectedIds.value + video.id
                    }
                    // In selection mode a tap toggles the row's selection. Otherwise it opens the
                    // video.
                    VideoItem(
                        video = video,
                        selectionMode = selectionMode.value,
                        selected = video.id in selectedIds.value,
                        status = if (processingVideoId == video.id) transcribeStatusText(transcribeState) else null,
                        onClick = { if (selectionMode.value) toggle() else onVideoClick(video) },
                        onSelectToggle = toggle,
                        onDelete = { viewModel.deleteVideo(video) }
                    )
                }
            }
        }
    }

    // The sheet content is given the link-dialog flag and both launchers, so it can lead to either
    // way of adding a video.
    if (showAddSheet.value) {
        ModalBottomSheet(onDismissRequest = HideAddSheet(showAddSheet)) {
            VideoListSheetContent(showAddSheet, showLinkDialog, scope, localFileLauncher, pickMediaLauncher)
        }
    }
    if (showLinkDialog.value) {
        // isLoading is passed so the dialog's parse button is disabled while a parse is running.
        AddVideoDialog(VideoListAddVideoUrl(viewModel, isLoading, errorMessage), VideoListDismissLinkDialog(showLinkDialog), isLoading.value, errorMessage.value)
    }
    // Shown only while a parse is running and no result has arrived. Dismissing it only clears the
    // local flag.
    if (isLoading.value && importState == null) ImportLoadingDialog(onDismiss = { isLoading.value = false })
    // The import dialog stays as long as importState is non-null. Its confirm and dismiss actions
    // go to the view model.
    importState?.let { info ->
        VideoImportDialog(parsedInfo = info, onConfirm = VideoListConfirmImport(viewModel), onDismiss = VideoListClearImportState(viewModel))
    }
    // addCustomCategory returns whether the name was accepted. On false the dialog stays open with
    // the name kept, and a snackbar reports the error.
    if (showAddCategoryDialog.value) {
        val dismiss = VideoListDismissAddCategory(showAddCategoryDialog, newCategoryName)
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("添加分类") },
            text = { OutlinedTextField(value = newCategoryName.value, onValueChange = { newCategoryName.value = it }, label = { Text("分类名称（最多 4 个字）") }) },
            confirmButton = {
                TextButton(onClick = {
                    if (viewModel.addCustomCategory(newCategoryName.value)) dismiss()
                    else scope.launch { showCategoryNameError(snackbarHostState) }
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("取消") } }
        )
    }
    // Moves the selected videos to the category chosen in CategoryList, then closes the dialog and
    // runs the selection-mode toggle.
    if (showMoveDialog.value) {
        AlertDialog(
            onDismissRequest = { showMoveDialog.value = false },
            title = { Text("移动到分类") },
            text = { CategoryList(categories, batchTargetCategory) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.moveVideosToCategory(selectedIds.value, batchTargetCategory.value)
                    showMoveDialog.value = false
                    ToggleSelectionModeAction(selectionMode, selectedIds)()
                }) { Text("移动") }
            },
            dismissButton = { TextButton(onClick = { showMoveDialog.value = false }) { Text("取消") } }
        )
    }
}

/** The link dialog: a share text or URL and the parse error if any. */
@Composable
private fun AddVideoDialog(onAdd: (String) -> Unit, onDismiss: () -> Unit, isLoading: Boolean, errorMessage: String?) {
    // Remembered inside the dialog, so closing it and opening it again starts with an empty field.
    val urlState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("粘贴视频链接") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = urlState.value, onValueChange = AddVideoDialogUrlChange(urlState), label = { Text("链接或分享文本") })
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = AddVideoDialogConfirm(onAdd, urlState), enabled = !isLoading) { Text("解析") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

@Composable
private fun VideoItem(
    video: VideoResource,
    selectionMode: Boolean,
    selected: Boolean,
    status: String?,
    onClick: () -> Unit,
    onSelectToggle: () -> Unit,
    onDelete: () -> Unit
) {
    // The whole row is the tap target, and the padding sits inside the clickable area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox shows only in selection mode. The delete button at the end of the row shows
        // only outside it.
        if (selectionMode) Checkbox(checked = selected, onCheckedChange = VideoItemSelectToggle(onSelectToggle))
        AsyncImage(
            model = BilibiliUrlUtils.imageUrlForCoil(video),
            contentDescription = null,
            modifier = Modifier.width(120.dp).aspectRatio(16f / 9f),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(video.title, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
            // duration is in milliseconds. For example, 125_000 gives 2 minutes and 5 seconds, so
            // "02:05 · " followed by the tags. Minutes do not roll into hours, so 65 minutes shows
            // as "65:00".
            Text(
                "%02d:%02d · %s".format(video.duration / 60000, video.duration / 1000 % 60, video.tags),
                style = MaterialTheme.typography.bodySmall
            )
            status?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary) }
        }
        if (!selectionMode) IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "删除") }
    }
}

/** One line for the transcription progress shown on a video, in the list and in the player. */
internal fun transcribeStatusText(state: VideoViewModel.TranscribeState): String? = when (state) {
    // Idle gives null, so the row shows no status line. Progress fractions are scaled by 100 and
    // truncated, so 0.456 shows as "45%".
    VideoViewModel.TranscribeState.Idle -> null
    VideoViewModel.TranscribeState.CheckingModel -> "检查语音模型…"
    is VideoViewModel.TranscribeState.DownloadingModel -> "下载语音模型 ${(state.progress * 100).toInt()}%"
    VideoViewModel.TranscribeState.ExtractingAudio -> "提取音频…"
    is VideoViewModel.TranscribeState.DownloadingVideo -> "下载视频 ${(state.progress * 100).toInt()}%"
    is VideoViewModel.TranscribeState.Transcribing -> "转录中…"
    is VideoViewModel.TranscribeState.Translating -> "翻译中 ${(state.progress * 100).toInt()}%"
    is VideoViewModel.TranscribeState.Completed -> "字幕已生成"
    is VideoViewModel.TranscribeState.Error -> state.message
}
