/*
 * Plays one video with ExoPlayer and keeps its timed subtitle lines in step with playback, with
 * sheets and dialogs for working on a single line or word. All screen state lives in remembered
 * holders created at the top of VideoPlayerScreen, and these holders are passed by reference to
 * the helper factories and handlers. The player is built once in a DisposableEffect. An effect
 * keyed on the video's local path and stream URL loads the media, and the position is polled while
 * playing and also updated on every seek. Each recomposition derives the current line from
 * position minus offset, while view-model flows supply per-line metadata, collected words, the
 * word popup, analysis and transcription state.
 */
package com.example.onebook.ui.screens

import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.ui.viewmodel.VideoViewModel
import com.example.onebook.utils.AudioRecorder
import com.example.onebook.utils.SubtitleItem
import com.example.onebook.utils.SubtitleUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The player: ExoPlayer with the subtitle list of the video, the current line, line and speed
 * controls, the subtitle offset, and the sheets for a line (study, edit, shadowing) and for a word.
 * Playback starts at startTime (ms).
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPlayerScreen(
    video: VideoResource,
    startTime: Long = 0L,
    onBack: () -> Unit,
    onSettingsClick: () -> Unit,
    videoViewModel: VideoViewModel = hiltViewModel(),
    playerViewModel: VideoPlayerViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The video is held in state so that a re-read row, such as one with a new subtitle path, can
    // replace it here; the effects below are keyed on its fields, not on the video parameter.
    val currentVideo = remember { mutableStateOf(video) }
    // This stays null until the first DisposableEffect runs, so every reader goes through ?. or
    // returns early.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val subtitleList = remember { mutableStateOf<List<SubtitleItem>>(emptyList()) }
    // This is seeded with startTime, so the first media load seeks there, and any later load seeks
    // to wherever playback had reached.
    val currentPosition = remember { mutableStateOf(startTime) }
    val duration = remember { mutableStateOf(0L) }
    val isPlaying = remember { mutableStateOf(false) }
    val playbackSpeed = remember { mutableStateOf(1.0f) }
    // The offset is subtracted from the position before lines are matched, so a positive value
    // shows lines later: at position 10 000 with offset 500, lines are matched against 9 500.
    val subtitleOffsetMs = remember { mutableStateOf(0L) }
    val subtitleFontSize = remember { mutableStateOf(18) }
    val showControls = remember { mutableStateOf(true) }
    val showTranscribeDialog = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val showTimelineSync = remember { mutableStateOf(false) }
    val retryCount = remember { mutableIntStateOf(0) }
    val isRefreshing = remember { mutableStateOf(false) }
    val selectedSubtitle = remember { mutableStateOf<SubtitleItem?>(null) }
    val showActionSheet = remember { mutableStateOf(false) }
    val showIntensiveReadingSheet = remember { mutableStateOf(false) }
    val showEditDialog = remember { mutableStateOf(false) }
    val showRecordDialog = remember { mutableStateOf(false) }
    val recorder = remember { mutableStateOf<AudioRecorder?>(null) }
    val isRecording = remember { mutableStateOf(false) }
    val recordingStartTime = remember { mutableStateOf(0L) }
    val recordingDuration = remember { mutableStateOf(0L) }
    val recordingPath = remember { mutableStateOf<String?>(null) }
    val audioPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isAudioPlaying = remember { mutableStateOf(false) }
    // The metadata map is kept as a State and read through .value; entries are keyed by a line's
    // startTime, not by its index.
    val subtitleMetadata = playerViewModel.subtitleMetadata.collectAsState()
    val collectedWords by playerViewModel.collectedWords.collectAsState()
    val popupState by playerViewModel.popupState.collectAsState()
    val analysisState by playerViewModel.analysisState.collectAsState()
    val transcribeState by videoViewModel.transcribeState.collectAsState()
    // The video view model's error wins, and the player view model's error is shown only while the
    // first is null.
    val authError = videoViewModel.authError.collectAsState().value ?: playerViewModel.authError.collectAsState().value
    // Only a denial is handled here, and it shows a snackbar; a grant does nothing in this
    // callback.
    val requestPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) scope.launch { AudioPermissionSnackbar(snackbarHostState).show() }
    }

    // Keyed on Unit, so one player is built per entry into the screen. The load effect below reads
    // exoPlayer.value and returns if it is null, and its keys don't include the player, so it
    // depends on this effect, which is declared earlier, having set it.
    DisposableEffect(Unit) {
        val player = ExoPlayer.Builder(context).build()
        exoPlayer.value = player
        player.addListener(
            PlayerStateListener(
                player, duration, retryCount, context, playerViewModel, isPlaying, scope, 3,
                videoViewModel, snackbarHostState, currentVideo, isRefreshing
            )
        )
        // Seeks move the current line at once, also while paused.
        player.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // The 200 ms polling loop runs only while playing, so without this listener a seek
                // made while paused would leave the highlighted line stale.
                currentPosition.value = newPosition.positionMs
            }
        })
        // The returned value is the effect's disposal handler, and it is handed the player, the
        // context and the holder.
        VideoPlayerExoDisposable(player, context, exoPlayer)
    }
    // Keyed on lifecycleOwner, so the observer is registered again if the owner changes; the
    // disposal object receives the owner, the observer and the view model.
    DisposableEffect(lifecycleOwner) {
        val observer = PlaybackLifecycleObserver(playerViewModel, isPlaying)
        lifecycleOwner.lifecycle.addObserver(observer)
        VideoPlayerLifecycleDisposable(lifecycleOwner, observer, playerViewModel)
    }
    // The disposal handler gets the same recorder and audio player holders that the shadowing
    // dialog fills.
    DisposableEffect(Unit) { AudioResourcesDisposable(recorder, audioPlayer) }
    // Keyed on the video.id parameter, not on currentVideo, so the view model is re-pointed and
    // both navigation collectors restart only when a different video is passed in; the child
    // launches are cancelled along with the effect.
    LaunchedEffect(video.id) {
        playerViewModel.setVideoId(video.id)
        // collect() with no lambda only drives the flow, so each of these launches runs until the
        // effect is cancelled.
        launch { PlayerNavigateToSettings(playerViewModel, onSettingsClick).collect() }
        launch { VideoNavigateToSettings(videoViewModel, onSettingsClick).collect() }
    }
    // A new local file or stream URL (e.g. after a refresh) is loaded where playback was; a video
    // with neither (from a channel) has its URL resolved first.
    LaunchedEffect(currentVideo.value.localPath, currentVideo.value.streamUrl) {
        val player = exoPlayer.value ?: return@LaunchedEffect
        // A local file is preferred over a stream URL. When both are null, control leaves through
        // resolveVideoUrl, and this effect runs again only when one of its two keys changes.
        val source = currentVideo.value.localPath ?: currentVideo.value.streamUrl
            ?: return@LaunchedEffect resolveVideoUrl(snackbarHostState, videoViewModel, currentVideo, scope, retryCount)
        // Headers are stored as JSON object text, and each key is mapped to its string value, so
        // {"A":"1"} becomes A→1. Malformed text makes runCatching yield null, which orEmpty turns
        // into no headers at all.
        val headers = currentVideo.value.headers?.let { json ->
            runCatching { JSONObject(json).let { o -> o.keys().asSequence().associateWith { o.getString(it) } } }.getOrNull()
        }.orEmpty()
        // The headers become default properties of the HTTP factory. DefaultDataSource also opens
        // file and content URIs, so the same path serves both localPath and streamUrl.
        val dataSourceFactory = DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory().setDefaultRequestProperties(headers))
        player.setMediaSource(DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(MediaItem.fromUri(source)))
        // Seeking before prepare makes playback begin at the kept position, whether that is
        // startTime on first load or the old position after the URL is refreshed.
        player.seekTo(currentPosition.value)
        player.prepare()
        // With playWhenReady set, playback starts by itself once the source is ready.
        player.playWhenReady = true
    }
    LaunchedEffect(currentVideo.value.subtitlePath) {
        val path = currentVideo.value.subtitlePath
        // A null path clears the list. Parsing runs on the IO dispatcher, and nothing here catches
        // a failure from the parser.
        subtitleList.value = if (path == null) emptyList() else withContext(Dispatchers.IO) { SubtitleUtils.parseSubtitle(path) }
        // This runs on every subtitle path change, including a change to null.
        videoViewModel.checkAndTranslateSubtitle(currentVideo.value)
    }
    // A finished transcription or translation has been saved on the video's row.
    LaunchedEffect(transcribeState) {
        // Only the Completed state triggers a re-read. A null result keeps the current video,
        // while a new row restarts the effects keyed on its fields.
        if (transcribeState is VideoViewModel.TranscribeState.Completed) {
            videoViewModel.getVideoById(currentVideo.value.id)?.let { currentVideo.value = it }
        }
    }
    // The position is polled on the main dispatcher's clock while playing.
    LaunchedEffect(isPlaying.value) {
        // Changing isPlaying restarts this effect and cancels the old loop. When it becomes false
        // the loop exits at once, so the position, and with it the highlighted line, can lag by up
        // to 200 ms.
        withContext(Dispatchers.Main) {
            while (isPlaying.value) {
                currentPosition.value = exoPlayer.value?.currentPosition ?: 0L
                delay(200)
            }
        }
    }

    val adjustedTime = currentPosition.value - subtitleOffsetMs.value
    // until excludes endTime, and where lines overlap the first one wins. In a gap the index is
    // -1, so getOrNull gives null and no current line is drawn. For example, position 10 300 with
    // offset 500 gives 9 800, which falls in a line spanning 9 000 to 10 000.
    val currentIndex = subtitleList.value.indexOfFirst { adjustedTime in it.startTime until it.endTime }
    val currentLine = subtitleList.value.getOrNull(currentIndex)
    // The handler is rebuilt on each recomposition and shares the player holder.
    val onWordClick = WordClickHandler(playerViewModel, exoPlayer)

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The top bar content carries the flags for the subtitle, settings and offset
            // controls, so the dialogs below open from there.
            PlayerBox(
                exoPlayer, showControls,
                VideoPlayerAnimatedContent(
                    onBack, showTranscribeDialog, showSettings, showTimelineSync, currentVideo,
                    playerViewModel, subtitleList, scope, snackbarHostState
                )
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The previous and next handlers get the same position, offset and list that
                // currentIndex is derived from.
                IconButton(onClick = SeekToPreviousSubtitle(currentPosition, subtitleOffsetMs, subtitleList, exoPlayer)) {
                    Icon(Icons.Default.SkipPrevious, "上一句")
                }
                IconButton(onClick = TogglePlayback(isPlaying, exoPlayer)) {
                    Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, "播放/暂停")
                }
                IconButton(onClick = SeekToNextSubtitle(currentPosition, subtitleOffsetMs, subtitleList, exoPlayer)) {
                    Icon(Icons.Default.SkipNext, "下一句")
                }
                TextButton(onClick = CyclePlaybackSpeed(playbackSpeed, exoPlayer)) { Text("${playbackSpeed.value}x") }
                // Minutes are not wrapped into hours: 125 000 ms shows as 2:05 and 3 720 000 as
                // 62:00.
                Text("%d:%02d".format(currentPosition.value / 60000, currentPosition.value / 1000 % 60), modifier = Modifier.padding(start = 8.dp))
            }
            // The range takes the largest of the player's duration, the stored duration and 1, so
            // it is never zero-wide before the player reports a length. Each drag step seeks, and
            // the seek listener then moves the position.
            Slider(
                value = currentPosition.value.toFloat(),
                onValueChange = { SeekToPosition(exoPlayer)(it.toLong()) },
                valueRange = 0f..maxOf(duration.value, currentVideo.value.duration, 1L).toFloat(),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
            if (showTimelineSync.value) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 16.dp)) {
                    // Each tap moves the offset by 500 ms. Going from 0 to -500 makes a line
                    // starting at 10 000 show at position 9 500.
                    val onOffset = SubtitleOffsetChangeHandler(subtitleOffsetMs)
                    TextButton(onClick = { onOffset(subtitleOffsetMs.value - 500) }) { Text("字幕提前 0.5s") }
                    Text("偏移 ${subtitleOffsetMs.value} ms")
                    TextButton(onClick = { onOffset(subtitleOffsetMs.value + 500) }) { Text("字幕延后 0.5s") }
                }
            }
            // A null status text means no status line is drawn.
            transcribeStatusText(transcribeState)?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.primary) }
            authError?.let {
                // Tapping the error clears the errors in both view models.
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp).clickable(onClick = ClearAuthErrors(videoViewModel, playerViewModel)))
            }
            currentLine?.let { line ->
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    SubtitleWords(line, subtitleFontSize.value, collectedWords, onWordClick)
                    (subtitleMetadata.value[line.startTime]?.translation ?: line.translation)?.let { Text(it, fontSize = (subtitleFontSize.value - 2).sp) }
                }
            }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                itemsIndexed(subtitleList.value) { index, item ->
                    val meta = subtitleMetadata.value[item.startTime]
                    // The row at currentIndex is tinted, and this list is the same one the current
                    // line is taken from.
                    ListItem(
                        headlineContent = { Text(item.text, color = if (index == currentIndex) MaterialTheme.colorScheme.primary else Color.Unspecified) },
                        supportingContent = (meta?.translation ?: item.translation)?.let { { Text(it) } },
                        overlineContent = { Text("%d:%02d".format(item.startTime / 60000, item.startTime / 1000 % 60)) },
                        trailingContent = {
                            Row {
                                // The star and mic icons come only from the metadata saved for the
                                // line's startTime.
                                if (meta?.isCollected == true) Icon(Icons.Default.Star, "已收藏")
                                if (meta?.recordingPath != null) Icon(Icons.Default.Mic, "已跟读")
                            }
                        },
                        modifier = Modifier.clickable(onClick = { SubtitleClickHandler(selectedSubtitle, showActionSheet, exoPlayer)(item) })
                    )
                }
            }
        }
    }

    // The selection is read once into a local, so the sheets below can smart-cast it to non-null.
    val selected = selectedSubtitle.value
    if (showActionSheet.value && selected != null) {
        ModalBottomSheet(onDismissRequest = { showActionSheet.value = false }) {
            val collected = subtitleMetadata.value[selected.startTime]?.isCollected == true
            ListItem(headlineContent = { Text("跳到这一句") }, modifier = Modifier.clickable {
                // The offset is added back so that the line becomes current: a start of 9 000 with
                // offset 500 seeks to 9 500. A negative result is clamped, so a start of 200 with
                // offset -500 seeks to 0.
                SeekPlayer(exoPlayer)((selected.startTime + subtitleOffsetMs.value).coerceAtLeast(0)); showActionSheet.value = false
            })
            ListItem(headlineContent = { Text(if (collected) "取消收藏" else "收藏这一句") }, modifier = Modifier.clickable {
                playerViewModel.toggleSubtitleCollection(selected.startTime); showActionSheet.value = false
            })
            ListItem(headlineContent = { Text("AI 精读") }, modifier = Modifier.clickable {
                // The action sheet is hidden and the reading sheet opened before the analysis
                // starts, so the sheet shows its progress.
                showActionSheet.value = false; showIntensiveReadingSheet.value = true; playerViewModel.analyzeSubtitle(selected)
            })
            ListItem(headlineContent = { Text("编辑字幕") }, modifier = Modifier.clickable { showActionSheet.value = false; showEditDialog.value = true })
            ListItem(headlineContent = { Text("跟读录音") }, modifier = Modifier.clickable {
                // The last fresh take is cleared, so the dialog starts with only the saved
                // recording, if any.
                showActionSheet.value = false; recordingPath.value = null; showRecordDialog.value = true
            })
        }
    }
    if (showIntensiveReadingSheet.value) {
        // These flows are collected only while the sheet is shown.
        val content = IntensiveReadingSheetContent(
            selectedSubtitle, playerViewModel.analyzingSentenceResult.collectAsState(), playerViewModel.currentNotes.collectAsState(),
            playerViewModel.intensiveReadingLoading.collectAsState(), playerViewModel.currentIntensiveReading.collectAsState(),
            playerViewModel, showIntensiveReadingSheet
        )
        ModalBottomSheet(
            onDismissRequest = ClearIntensiveReadingAction(playerViewModel, showIntensiveReadingSheet),
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) { content(this) }
    }
    if (showEditDialog.value && selected != null) {
        // Remembered per selected line, so the draft survives recompositions and resets when
        // another line is chosen.
        val text = remember(selected) { mutableStateOf(selected.text) }
        AlertDialog(
            onDismissRequest = { showEditDialog.value = false },
            title = { Text("编辑字幕") },
            text = { OutlinedTextField(value = text.value, onValueChange = { text.value = it }) },
            confirmButton = {
                TextButton(onClick = { SubtitleEditHandler(playerViewModel, currentVideo, selectedSubtitle, scope, subtitleList, showEditDialog)(text.value) }) { Text("保存并重新翻译") }
            },
            dismissButton = { TextButton(onClick = { showEditDialog.value = false }) { Text("取消") } }
        )
    }
    if (showRecordDialog.value && selected != null) {
        // existingPath is the recording already saved for this line, and it is independent of any
        // fresh take in recordingPath.
        val existingPath = subtitleMetadata.value[selected.startTime]?.recordingPath
        AlertDialog(
            onDismissRequest = DismissRecordDialogAction(existingPath, showRecordDialog, recordingPath),
            title = { Text("跟读") },
            text = {
                Column {
                    Text(selected.text)
                    if (isRecording.value) Text("录音中…")
                    else if (recordingPath.value != null) Text("录音 ${recordingDuration.value / 1000.0} 秒")
                }
            },
            confirmButton = {
                Row {
                    if (isRecording.value) {
                        TextButton(onClick = StopRecordingAction(recorder, isRecording, recordingStartTime, recordingDuration)) { Text("停止") }
                    } else {
                        TextButton(onClick = StartRecordingHandler(selected, context, currentVideo, requestPermissionLauncher, scope, recorder, isRecording, recordingStartTime, recordingPath, snackbarHostState)) { Text("录音") }
                    }
                    // Playback and delete are offered only while not recording, and only when
                    // either a fresh take or a saved recording exists; both paths are passed to
                    // the actions.
                    if (!isRecording.value && (recordingPath.value ?: existingPath) != null) {
                        TextButton(onClick = PlayRecordingAction(existingPath, recordingPath, scope, isAudioPlaying, audioPlayer, snackbarHostState)) { Text(if (isAudioPlaying.value) "播放中" else "回放") }
                        TextButton(onClick = DeleteRecordingAction(existingPath, playerViewModel, selected, recordingPath)) { Text("删除") }
                    }
                    // Saving is blocked while a take is still running.
                    TextButton(onClick = SaveRecordingAction(recordingPath, selected, playerViewModel, subtitleMetadata, showRecordDialog), enabled = !isRecording.value) { Text("保存") }
                }
            }
        )
    }
    // A null popup state hides the word dialog.
    popupState?.let { popup ->
        AlertDialog(
            onDismissRequest = DismissPopupAction(playerViewModel),
            title = { Text(popup.word) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (popup.isLoading) Text("查询中…")
                    // The let block ends in a Text call and so returns Unit, not null; the run
                    // branch therefore fires only when there is no definition, and "not found"
                    // appears only after loading ends.
                    popup.definition?.let { d ->
                        Text(d.phoneticsDisplayLine())
                        Text("${d.partOfSpeech} ${d.definitionCn}")
                        Text(d.definitionEn)
                    } ?: run { if (!popup.isLoading) Text("未查到释义") }
                }
            },
            confirmButton = {
                Row {
                    TextButton(onClick = SpeakWordAction(playerViewModel, popup)) { Text("朗读") }
                    // Collecting is disabled until a definition is present.
                    TextButton(onClick = ToggleCollectAction(playerViewModel), enabled = popup.definition != null) { Text(if (popup.isCollected) "取消收藏" else "收藏") }
                }
            },
            dismissButton = { TextButton(onClick = DismissPopupAction(playerViewModel)) { Text("关闭") } }
        )
    }
    if (showTranscribeDialog.value) {
        AlertDialog(
            onDismissRequest = DismissTranscribeDialogAction(showTranscribeDialog),
            title = { Text("字幕") },
            text = { Text(if (currentVideo.value.subtitlePath == null) "用 Whisper 从音频生成字幕并翻译成双语。" else "重新转录，或只把现有字幕翻译成双语。") },
            confirmButton = {
                Row {
                    // Translate-only is offered only when subtitles already exist.
                    if (currentVideo.value.subtitlePath != null) {
                        TextButton(onClick = TranslateSubtitlesOnlyAction(videoViewModel, showTranscribeDialog, currentVideo)) { Text("仅翻译") }
                    }
                    TextButton(onClick = GenerateSubtitlesAction(videoViewModel, showTranscribeDialog, currentVideo)) { Text("转录") }
                }
            },
            dismissButton = { TextButton(onClick = DismissTranscribeDialogAction(showTranscribeDialog)) { Text("取消") } }
        )
    }
    if (showSettings.value) {
        AlertDialog(
            onDismissRequest = CloseSettingsAction(showSettings),
            title = { Text("播放设置") },
            text = {
                Column {
                    Text("字幕字号 ${subtitleFontSize.value}")
                    Slider(
                        value = subtitleFontSize.value.toFloat(),
                        onValueChange = { SubtitleFontSizeChangeHandler(subtitleFontSize)(it.toInt()) },
                        valueRange = 12f..32f
                    )
                }
            },
            confirmButton = { TextButton(onClick = onSettingsClick) { Text("AI 设置") } },
            dismissButton = { TextButton(onClick = CloseSettingsAction(showSettings)) { Text("关闭") } }
        )
    }
    // Idle draws nothing, and every other state opens the dialog. Any state other than Success and
    // Error shows the in-progress text.
    when (val state = analysisState) {
        VideoPlayerViewModel.AnalysisState.Idle -> Unit
        else -> AlertDialog(
            onDismissRequest = { playerViewModel.resetAnalysisState() },
            title = { Text("AI 内容分析") },
            text = {
                LazyColumn {
                    item {
                        when (state) {
                            is VideoPlayerViewModel.AnalysisState.Success -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                val r = state.result
                                Text("核心内容", style = MaterialTheme.typography.titleSmall); Text(r.coreContent)
                                Text("思维导图", style = MaterialTheme.typography.titleSmall)
                                r.mindMap.forEach { Text("${it.topic}：${it.subTopics.joinToString("、")}") }
                                Text("难点", style = MaterialTheme.typography.titleSmall)
                                r.difficulties.forEach { Text("${it.content} — ${it.explanation}") }
                                Text("佳句", style = MaterialTheme.typography.titleSmall)
                                r.beautifulSentences.forEach { Text("${it.content} — ${it.explanation}") }
                                Text("重点词汇", style = MaterialTheme.typography.titleSmall)
                                r.keyVocabulary.forEach { Text("${it.content} — ${it.explanation}") }
                            }
                            is VideoPlayerViewModel.AnalysisState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
                            else -> Text("分析中…")
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { playerViewModel.resetAnalysisState() }) { Text("关闭") } }
        )
    }
}

/** The video surface; a tap shows or hides the top bar. */
@Composable
private fun PlayerBox(exoPlayer: MutableState<ExoPlayer?>, showControls: MutableState<Boolean>, topBar: VideoPlayerAnimatedContent) {
    // The box is fixed at 16:9 with a black background, so letterboxing shows black.
    Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
        AndroidView(
            factory = CreatePlayerView(exoPlayer),
            update = UpdatePlayerView(exoPlayer),
            modifier = Modifier.fillMaxSize().clickable(onClick = ToggleControls(showControls))
        )
        // The top bar is invoked with the AnimatedVisibility scope as its receiver, so it can
        // animate its own children.
        AnimatedVisibility(visible = showControls.value) { topBar(this) }
    }
}

/** The words of a line, each one tappable; collected words are highlighted. */
@kotlin.OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SubtitleWords(line: SubtitleItem, fontSize: Int, collectedWords: Set<String>, onWordClick: (String, String, Long) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Splitting is on single spaces. Blank pieces are dropped, so a double space adds no empty
        // word.
        line.text.split(' ').filter { it.isNotBlank() }.forEach { raw ->
            val word = raw.trim { !it.isLetterOrDigit() && it != '\'' && it != '-' }
            Text(
                raw,
                fontSize = fontSize.sp,
                color = if (word in collectedWords) MaterialTheme.colorScheme.primary else Color.Unspecified,
                modifier = Modifier.clickable(enabled = word.isNotEmpty()) { onWordClick(word, line.text, line.startTime) }
            )
        }
    }
}
