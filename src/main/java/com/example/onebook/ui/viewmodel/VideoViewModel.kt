/*
 * Backs the video library screens by turning the Room video table and DataStore preferences into
 * category, filter and batch-import StateFlows. It also runs per-video jobs for local import,
 * stream refresh, Whisper transcription and subtitle translation. Categories come from a fixed
 * list, from newline-separated custom names in DataStore and from names found on videos, and most
 * of them pass through normalizeCategoryName so they compare in one short form. Long jobs launch
 * in viewModelScope and report through the shared transcribeState and processingVideoId, so a
 * later job overwrites an earlier one's state. Media is copied into filesDir or cacheDir before
 * FFmpeg or MediaMetadataRetriever reads it, and import and subtitle results are written back to
 * the video row through insertVideo.
 */
package com.example.onebook.ui.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.SubtitleMetadataDao
import com.example.onebook.data.local.dao.VideoResourceDao
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.data.remote.AuthException
import com.example.onebook.data.remote.SiliconFlowService
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.dataStore
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.utils.AudioExtractor
import com.example.onebook.utils.LocalVideoPathResolver
import com.example.onebook.utils.ParsedVideoInfo
import com.example.onebook.utils.SubtitleItem
import com.example.onebook.utils.SubtitleUtils
import com.example.onebook.utils.VideoParser
import com.example.onebook.utils.WhisperLib
import com.example.onebook.utils.WhisperModelManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hilt supplies the DAOs, parser, extractor, Whisper model manager, translation service and
 * settings repository. The internal members can be used by other files of the module, such as the
 * confirmImport overload called below.
 */
@HiltViewModel
class VideoViewModel @Inject constructor(
    internal val videoDao: VideoResourceDao,
    internal val videoParser: VideoParser,
    private val audioExtractor: AudioExtractor,
    private val whisperModelManager: WhisperModelManager,
    internal val siliconFlowService: SiliconFlowService,
    internal val subtitleMetadataDao: SubtitleMetadataDao,
    private val settingsRepository: SettingsRepository,
    @ApplicationContext internal val context: Context
) : ViewModel() {

    /**
     * The first entry "全部" is the show-everything filter. categories drops it and then puts it
     * back at the head, and selectCategory and videos handle it specially instead of normalizing
     * it.
     */
    private val defaultCategories = listOf("全部", "TED", "播客", "剧集", "快讯", "电影")

    /**
     * Starts on "全部". selectCategory stores only normalized names, and videos compares those names
     * against each row.
     */
    internal val _selectedCategory = MutableStateFlow("全部")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    data class BatchImportProgress(
        val isActive: Boolean,
        val category: String,
        val total: Int,
        val completed: Int
    )

    /**
     * Emits null whenever the active flag is absent or false, so a consumer can treat null as no
     * batch in progress. The keys declared below are read inside the map lambda, which runs only
     * after a subscriber starts collection, and by then the constructor has set them. Missing
     * counts fall back to 0.
     */
    val batchImportProgress: StateFlow<BatchImportProgress?> = context.dataStore.data
        .map { batchPrefs ->
            val isActive = batchPrefs[batchImportActiveKey] ?: false
            if (!isActive) {
                null
            } else {
                BatchImportProgress(
                    isActive = true,
                    category = batchPrefs[batchImportCategoryKey] ?: "批量导入",
                    total = batchPrefs[batchImportTotalKey] ?: 0,
                    completed = batchPrefs[batchImportCompletedKey] ?: 0
                )
            }
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, null)
    /**
     * The custom list is stored as one string with names separated by newlines.
     * persistCustomCategories writes it and the init collector parses it back.
     */
    internal val customCategoriesKey = stringPreferencesKey("video_custom_categories")
    /**
     * updateBatchImportProgress always writes the four batch keys together, so batchImportProgress
     * reads one consistent snapshot.
     */
    internal val batchImportActiveKey = booleanPreferencesKey("batch_import_active")
    internal val batchImportCategoryKey = stringPreferencesKey("batch_import_category")
    internal val batchImportTotalKey = intPreferencesKey("batch_import_total")
    internal val batchImportCompletedKey = intPreferencesKey("batch_import_completed")
    /**
     * repairLegacyCategoryData leaves these categories as they are. Any other stored category is
     * rewritten to Bilibili, YouTube or "其他", all members of this set, so repaired rows are
     * skipped on later passes.
     */
    private val stableCategories = defaultCategories.toSet() + setOf("其他", "YouTube", "Bilibili", "Subscription")
    /**
     * In-memory mirror of the DataStore list. It lets addCustomCategory append at once and lets
     * categories combine it without waiting for a disk write.
     */
    internal val _customCategories = MutableStateFlow<List<String>>(emptyList())

    /**
     * Starts three independent coroutines. Reader settings are applied on each emission, legacy
     * category rows are repaired once on the IO dispatcher, and the stored custom-category string
     * is re-parsed on every DataStore change.
     */
    init {
        viewModelScope.launch {
            // 持续订阅阅读设置
            settingsRepository.readerSettings.collectLatest { ReaderSettingsSync(this@VideoViewModel)(it) }
        }
        viewModelScope.launch(Dispatchers.IO) {
            repairLegacyCategoryData()
        }
        viewModelScope.launch {
            // Parsing drops blank names, names equal to a default category and duplicates. For
            // example "TED\n 科技 \n科技" becomes ["科技"]. A missing or blank key yields an empty list.
            context.dataStore.data
                .map { prefs ->
                    prefs[customCategoriesKey]
                        ?.takeIf { it.isNotBlank() }
                        ?.split('\n')
                        ?.map { it.trim() }
                        ?.filter { it.isNotBlank() && it !in defaultCategories }
                        ?.distinct()
                        .orEmpty()
                }
                .collectLatest { customCategories ->
                    _customCategories.value = customCategories
                }
        }
    }

    /**
     * Recomputed whenever the video table or the custom list changes, and Subscription videos
     * never add categories. Because of SharingStarted.Lazily, value holds defaultCategories until
     * something collects the flow.
     */
    val categories: StateFlow<List<String>> = combine(
        videoDao.getAllVideos(),
        _customCategories
    ) { videos, customs ->
        val dynamicTopCategories = videos
            .filter { it.category != "Subscription" }
            .map { normalizeCategoryName(it.category) }
            .filter { it.isNotBlank() && it != "全部" }
            .distinct()
        // The order is defaults, then custom names, then names seen only on videos. The "it !in
        // this" checks keep the first position of each name. "全部" is added back in front so it
        // always stays first.
        val ordered = buildList {
            addAll(defaultCategories.drop(1).map { normalizeCategoryName(it) })
            customs.forEach { if (it !in this) add(it) }
            dynamicTopCategories.forEach { if (it !in this) add(it) }
        }
        listOf("全部") + ordered
    }.stateIn(viewModelScope, SharingStarted.Lazily, defaultCategories)

    /**
     * Under "全部" every non-Subscription video is shown. Otherwise a video matches when its
     * normalized category, or any of its normalized tags, equals the normalized selection. This
     * tag match is how tags added by moveVideosToCategory put a video into a category.
     */
    val videos: StateFlow<List<VideoResource>> = combine(
        videoDao.getAllVideos().onEach { allVideos ->
            Log.d("VideoViewModel", "Videos loaded from DB: ${allVideos.size}")
        },
        _selectedCategory
    ) { allVideos, category ->
        val baseFiltered = allVideos.filter { it.category != "Subscription" }
        Log.d("VideoViewModel", "Filtering videos: total=${allVideos.size}, visible=${baseFiltered.size}, category=$category")
        if (category == "全部") {
            baseFiltered
        } else {
            // The selection is normalized again here, so a raw name written straight into
            // _selectedCategory still compares in the same form.
            val selectedCategory = normalizeCategoryName(category)
            baseFiltered.filter { video ->
                normalizeCategoryName(video.category) == selectedCategory ||
                    parseTags(video.tags).map { normalizeCategoryName(it) }.contains(selectedCategory)
            }
        }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    private val _navigateToSettingsEvent = MutableSharedFlow<Unit>()
    val navigateToSettingsEvent = _navigateToSettingsEvent.asSharedFlow()

    /**
     * Set when translation fails with AuthException in generateSubtitles or performTranslation. It
     * stays set until clearAuthError is called.
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError = _authError.asStateFlow()

    // 转写状态
    sealed class TranscribeState {
        object Idle : TranscribeState()
        object CheckingModel : TranscribeState()
        // DownloadingModel receives whatever downloadModel emits, unchanged. DownloadingVideo
        // instead receives the parser's percent divided by 100, so 45 becomes 0.45.
        data class DownloadingModel(val progress: Float) : TranscribeState()
        object ExtractingAudio : TranscribeState()
        data class DownloadingVideo(val progress: Float) : TranscribeState()
        // startTime is the wall-clock milliseconds when transcription began. videoDuration is the
        // stored VideoResource.duration.
        data class Transcribing(val startTime: Long, val videoDuration: Long) : TranscribeState()
        data class Translating(val progress: Float) : TranscribeState()
        data class Completed(val subtitlePath: String) : TranscribeState()
        data class Error(val message: String) : TranscribeState()
    }

    /**
     * Import, transcription and translation jobs all write this one state. Import failures also
     * land here as Error.
     */
    internal val _transcribeState = MutableStateFlow<TranscribeState>(TranscribeState.Idle)
    val transcribeState = _transcribeState.asStateFlow()

    /**
     * generateSubtitles sets this to the video id when it starts. Only resetTranscribeState clears
     * it; finishing a job does not.
     */
    internal val _processingVideoId = MutableStateFlow<Long?>(null)
    val processingVideoId = _processingVideoId.asStateFlow()

    /**
     * Only "全部" is stored unchanged. Every other name is cut down by normalizeCategoryName, so
     * "Podcasts" is stored as "Podc".
     */
    fun selectCategory(category: String) { _selectedCategory.value = if (category == "全部") "全部" else normalizeCategoryName(category) }

    /**
     * Returns false only for a name that normalizes to blank or "全部". If a match already exists,
     * compared ignoring case against categories.value, it is selected in its stored spelling and
     * nothing is saved. For example "Ted" selects "TED". Otherwise the name is appended, persisted
     * and selected.
     */
    fun addCustomCategory(name: String): Boolean {
        val normalized = normalizeCategoryName(name)
        if (normalized.isBlank() || normalized == "全部") return false
        if (categories.value.any { it.equals(normalized, ignoreCase = true) }) {
            val existing = categories.value.first { it.equals(normalized, ignoreCase = true) }
            selectCategory(existing)
            return true
        }
        _customCategories.update { current -> current + normalized }
        persistCustomCategories()
        selectCategory(normalized)
        return true
    }

    /**
     * Removes full-width and half-width brackets, parentheses and spaces, then normalizes. "【TED】
     * Talks" becomes "TEDTalks" and then "TEDT". A title made only of those characters falls back
     * to "批量导入".
     */
    fun buildBatchCategoryName(title: String): String {
        val normalized = title.trim()
            .replace("【", "")
            .replace("】", "")
            .replace("[", "")
            .replace("]", "")
            .replace("（", "")
            .replace("）", "")
            .replace("(", "")
            .replace(")", "")
            .replace(" ", "")
        return normalizeCategoryName(normalized.ifBlank { "批量导入" })
    }

    /**
     * Writes the in-memory list asynchronously. The init collector then reads it back, drops
     * default names and duplicates, and sets _customCategories again.
     */
    internal fun persistCustomCategories() {
        viewModelScope.launch {
            context.dataStore.edit { prefs ->
                prefs[customCategoriesKey] = _customCategories.value.joinToString("\n")
            }
        }
    }

    suspend fun getVideoByUrl(url: String): VideoResource? {
        return videoDao.getVideoByUrl(url)
    }

    fun observeVideoByUrl(url: String): Flow<VideoResource?> {
        return videoDao.observeVideoByUrl(url)
    }
    
    suspend fun getVideoById(id: Long): VideoResource? {
        return videoDao.getVideoById(id)
    }

    /**
     * 从 Room 读取视频元数据，并将旧版沙盒外/绝对路径迁移到当前包的 filesDir。
     */
    suspend fun loadVideoForPlayback(id: Long): VideoResource? {
        OneBookDiag.i("VideoLoad", "loadVideoForPlayback start id=$id")
        val video = getVideoById(id)
        if (video == null) {
            OneBookDiag.w("VideoLoad", "getVideoById returned null id=$id")
            return null
        }
        // Any relocation of the file into the sandbox happens inside migrateLocalVideoIntoSandbox.
        // Callers should use the returned row, not the one read from the DAO.
        val migrated = migrateLocalVideoIntoSandbox(video)
        OneBookDiag.i(
            "VideoLoad",
            "loadVideoForPlayback done id=$id hasLocal=${!migrated.localPath.isNullOrBlank()} " +
                "hasStream=${!migrated.streamUrl.isNullOrBlank()} title=${migrated.title.take(40)}"
        )
        return migrated
    }

    /**
     * Points the row at the copied file and repairs a title that was only a URI or a path. The row
     * is written back through insertVideo with the same id, and the returned copy is the one
     * callers should keep.
     */
    internal suspend fun persistSandboxPath(video: VideoResource, destFile: File): VideoResource {
        val repairedTitle = sanitizeLocalVideoTitle(video.title, destFile.name)
        val updated = video.copy(
            localPath = destFile.absolutePath,
            title = repairedTitle
        )
        videoDao.insertVideo(updated)
        Log.d("VideoFlow", "Migrated local video id=${video.id} -> ${destFile.absolutePath}")
        return updated
    }

    private fun sanitizeLocalVideoTitle(rawTitle: String, fileName: String): String {
        val trimmed = rawTitle.trim()
        val base = File(fileName).nameWithoutExtension.ifBlank { "本地视频" }
        if (trimmed.startsWith("raw:", ignoreCase = true) ||
            trimmed.startsWith("content:", ignoreCase = true) ||
            trimmed.startsWith("file:", ignoreCase = true) ||
            trimmed.contains("://") ||
            trimmed.startsWith("/storage/")
        ) {
            return base
        }
        return trimmed
    }

    /**
     * Returns null when the query throws, finds no row, lacks the display-name column or holds a
     * blank name. Callers then fall back to other sources.
     */
    private fun queryUriDisplayName(uri: Uri): String? {
        return try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) cursor.getString(index)?.takeIf { it.isNotBlank() } else null
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The MIME type wins whenever it maps to an extension. The display name's suffix is used only
     * when the MIME type gives nothing, and "mp4" is the last fallback. Branches are tried in
     * order, so "video/mpeg" gives "mpg" before the later mpeg test can give "mp3", and
     * "audio/mp4" gives "mp4". With no MIME type and the name "talk.MKV", the result is "mkv".
     */
    internal fun guessExtensionFromUri(uri: Uri): String {
        val mime = context.contentResolver.getType(uri).orEmpty().lowercase()
        val fromMime = when {
            mime.contains("mp4") || mime.contains("video/") && mime.contains("mp4") -> "mp4"
            mime.contains("quicktime") || mime.contains("mov") -> "mov"
            mime.contains("matroska") || mime.contains("webm") -> "mkv"
            mime.contains("webm") -> "webm"
            mime.contains("ogg") && mime.contains("video") -> "ogv"
            mime.contains("ogg") -> "ogg"
            mime.contains("aac") -> "aac"
            mime.contains("video/mpeg") -> "mpg"
            mime.contains("mp3") || mime.contains("mpeg") -> "mp3"
            mime.contains("wav") -> "wav"
            mime.contains("flac") -> "flac"
            mime.contains("m4a") -> "m4a"
            mime.contains("3gpp") -> "3gp"
            mime.startsWith("audio/") -> "mp3"
            mime.startsWith("video/") -> "mp4"
            else -> ""
        }
        val fromName = queryUriDisplayName(uri)
            ?.substringAfterLast('.', "")
            ?.takeIf { it.isNotBlank() }
            ?.lowercase()
        if (fromMime.isNotBlank()) return fromMime
        return fromName.orEmpty().ifBlank { "mp4" }
    }

    // 导入解析状态
    internal val _importState = MutableStateFlow<ParsedVideoInfo?>(null)
    val importState = _importState.asStateFlow()

    fun clearAuthError() {
        _authError.value = null
    }

    /**
     * Returns the UI to Idle and forgets which video was being processed. The jobs themselves
     * never do this.
     */
    fun resetTranscribeState() {
        _transcribeState.value = TranscribeState.Idle
        _processingVideoId.value = null
    }

    fun generateSubtitles(video: VideoResource) {
        viewModelScope.launch {
            _processingVideoId.value = video.id
            var currentVideo = migrateLocalVideoIntoSandbox(video)
            var videoPath: String? = currentVideo.localPath
            var tempVideoFile: File? = null

            // 没有本地文件时先下载流地址对应的视频
            if (videoPath == null) {
                // Without a local path the stream URL is required. The download goes to
                // video_<id>.mp4 in filesDir and is saved as localPath, so a later run reuses it
                // instead of downloading again.
                val streamUrl = currentVideo.streamUrl
                if (streamUrl == null) {
                    _transcribeState.value = TranscribeState.Error("No video source available (local or stream).")
                    return@launch
                }
                _transcribeState.value = TranscribeState.DownloadingVideo(0f)
                try {
                    val outputFile = File(context.filesDir, "video_${currentVideo.id}.mp4")
                    videoParser.downloadVideo(streamUrl, outputFile)
                        .flowOn(Dispatchers.IO)
                        .collect { progress ->
                            _transcribeState.value = TranscribeState.DownloadingVideo(progress / 100f)
                        }
                    videoPath = outputFile.absolutePath
                    currentVideo = currentVideo.copy(localPath = videoPath)
                    videoDao.insertVideo(currentVideo)
                } catch (e: Exception) {
                    _transcribeState.value = TranscribeState.Error("Failed to download video for transcription: ${e.message}")
                    return@launch
                }
            }

            if (videoPath == null) {
                _transcribeState.value = TranscribeState.Error("Failed to resolve video path.")
                return@launch
            }

            // content:// 需先复制到缓存目录，FFmpeg 才能读取
            if (videoPath.startsWith("content://")) {
                try {
                    val srcUri = Uri.parse(videoPath)
                    val copied = copyContentUriToCacheFile(
                        srcUri,
                        "import_${currentVideo.id}",
                        guessExtensionFromUri(srcUri)
                    )
                    // tempVideoFile marks only this cache copy for deletion. This method never
                    // deletes files that are already in filesDir.
                    tempVideoFile = copied
                    videoPath = copied.absolutePath
                } catch (e: Exception) {
                    _transcribeState.value = TranscribeState.Error("Failed to access local video Uri: ${e.message}")
                    return@launch
                }
            }

            if (!videoPath.startsWith("content://")) {
                val normalized = LocalVideoPathResolver.toFfmpegFilesystemPath(videoPath)
                Log.d(
                    "VideoFlow",
                    "Transcribe path normalize: pseudoUri=${LocalVideoPathResolver.isLikelyPseudoUriPath(videoPath)}" +
                        " stored='${LocalVideoPathResolver.describeForLogs(videoPath)}' -> '$normalized'"
                )
                val mediaFile = File(normalized)
                if (!mediaFile.isFile || !mediaFile.exists()) {
                    _transcribeState.value = TranscribeState.Error("找不到视频文件或路径无效。界面里显示的 raw:/storage/… 不能直接用于转录，请使用「添加本地视频」重新选择该文件（会复制到应用目录）后再点转录。")
                    return@launch
                }
                if (!mediaFile.canRead()) {
                    _transcribeState.value = TranscribeState.Error("无法读取视频文件（无存储访问权限）。请在系统设置中授予存储权限，或通过应用内选文件导入。")
                    return@launch
                }
                videoPath = mediaFile.absolutePath
            }

            _transcribeState.value = TranscribeState.CheckingModel
            // Transcription always uses the TINY model. It is downloaded on first use, with
            // progress shown as DownloadingModel.
            val modelType = WhisperModelManager.ModelType.TINY
            if (!whisperModelManager.isModelAvailable(modelType)) {
                try {
                    whisperModelManager.downloadModel(modelType).collect { progress ->
                        _transcribeState.value = TranscribeState.DownloadingModel(progress)
                    }
                } catch (e: Exception) {
                    _transcribeState.value = TranscribeState.Error("Model download failed: ${e.message}")
                    tempVideoFile?.delete()
                    return@launch
                }
            }

            val modelPath = whisperModelManager.getModelFile(modelType).absolutePath
            _transcribeState.value = TranscribeState.ExtractingAudio
            // Each run gets a WAV name of its own in cacheDir, so runs at the same time do not
            // share one; it is deleted in the finally below.
            val wavFile = File.createTempFile("temp_whisper_audio", ".wav", context.cacheDir)
            val inputPath = videoPath
            val startTime = System.currentTimeMillis()
            Log.d("VideoViewModel", "Starting audio extraction...")
            // extractAudioForWhisper reports success together with a reason. A successful result
            // with a missing or empty WAV is still treated as a failure below.
            val extractResult = audioExtractor.extractAudioForWhisper(inputPath, wavFile.absolutePath)
            Log.d(
                "VideoViewModel",
                "Audio extraction finished in ${System.currentTimeMillis() - startTime}ms. " +
                    "Success: ${extractResult.success}, reason=${extractResult.reason}"
            )
            if (!extractResult.success || !wavFile.exists() || wavFile.length() == 0L) {
                // Only NO_AUDIO_STREAM and IO_OR_PERMISSION get their own user messages. Any other
                // reason gets the generic message.
                val message = when (extractResult.reason) {
                    AudioExtractor.FailureReason.NO_AUDIO_STREAM ->
                        "该视频没有可用音轨（只有画面），Whisper 无法转录。请换有声音的视频，或先手动添加字幕后再做翻译。"
                    AudioExtractor.FailureReason.IO_OR_PERMISSION ->
                        "音频提取失败：文件不可读或权限不足。请重新通过「本地导入」选择一次视频。"
                    else -> "Audio extraction failed or file empty"
                }
                _transcribeState.value = TranscribeState.Error(message)
                wavFile.delete()
                tempVideoFile?.delete()
                return@launch
            }

            _transcribeState.value = TranscribeState.Transcribing(System.currentTimeMillis(), currentVideo.duration)
            try {
                Log.d("VideoViewModel", "Starting transcription with model: $modelPath")
                val transcribeStartTime = System.currentTimeMillis()
                // The native transcription blocks, so it runs on the IO dispatcher. A null result
                // ends as an Error, and the finally block below still deletes the WAV and any
                // cache copy.
                val subtitleText = withContext(Dispatchers.IO) {
                    WhisperLib.transcribe(modelPath, wavFile.absolutePath)
                }
                Log.d("VideoViewModel", "Transcription finished in ${System.currentTimeMillis() - transcribeStartTime}ms")
                if (subtitleText == null) {
                    _transcribeState.value = TranscribeState.Error("Transcription returned empty")
                    return@launch
                }
                // The timestamped name gives each run a new VTT file rather than overwriting an
                // earlier one.
                val subFile = File(context.filesDir, "sub_${System.currentTimeMillis()}.vtt")
                subFile.writeText(subtitleText)
                _transcribeState.value = TranscribeState.Translating(0f)

                // 翻译失败时仍保留原文字幕
                try {
                    val items = SubtitleUtils.parseSubtitle(subFile.absolutePath)
                    val texts = items.map { it.text }
                    // translateSubtitles returns one string per input, and results are matched to
                    // cues by index. A missing or blank entry leaves that cue as original text
                    // only.
                    val translations = siliconFlowService.translateSubtitles(texts)
                    val bilingualItems = items.mapIndexed { index, item ->
                        val translation = translations.getOrElse(index) { "" }
                        if (translation.isNotBlank()) item.copy(translation = translation) else item
                    }
                    SubtitleUtils.writeVtt(subFile.absolutePath, bilingualItems)
                    // Stored translations for the video are cleared first, so only this run's
                    // lines remain. Each line updates the row keyed by video id and start time,
                    // and a new row is inserted when no row was updated.
                    subtitleMetadataDao.clearTranslations(currentVideo.id)
                    bilingualItems.forEach { item ->
                        val translation = item.translation
                        if (!translation.isNullOrBlank()) {
                            val rowsUpdated = subtitleMetadataDao.updateTranslation(currentVideo.id, item.startTime, translation)
                            if (rowsUpdated == 0) {
                                subtitleMetadataDao.insertOrUpdate(
                                    SubtitleMetadata(
                                        videoId = currentVideo.id,
                                        startTime = item.startTime,
                                        translation = translation
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("VideoFlow", "Translation failed", e)
                    // The inner catch swallows translation errors, so the untranslated VTT is
                    // still saved and reported as Completed. Only an AuthException is surfaced,
                    // through authError.
                    if (e is AuthException) {
                        _authError.value = "AI API Key Error: ${e.message}"
                    }
                }

                // Runs whether or not translation succeeded, so after a successful transcription
                // the row points at the newest VTT.
                currentVideo = currentVideo.copy(subtitlePath = subFile.absolutePath)
                videoDao.insertVideo(currentVideo)
                _transcribeState.value = TranscribeState.Completed(subFile.absolutePath)
            } catch (e: Exception) {
                _transcribeState.value = TranscribeState.Error("Transcription failed: ${e.message}")
            } finally {
                if (wavFile.exists()) {
                    wavFile.delete()
                }
                tempVideoFile?.let { file ->
                    runCatching {
                        if (file.exists()) file.delete()
                    }
                }
            }
        }
    }

    /**
     * When a local path exists, the callback runs synchronously on the caller's thread with the
     * unchanged video. Otherwise RefreshVideoUrlTask runs in viewModelScope and receives the same
     * callback.
     */
    fun refreshVideoUrl(video: VideoResource, onResult: (VideoResource?) -> Unit) {
        // 已有本地文件时无需刷新流地址
        if (video.localPath != null) {
            onResult(video)
            return
        }

        viewModelScope.launch {
            // 重新解析，更新 streamUrl 并保存
            RefreshVideoUrlTask(video, this@VideoViewModel, onResult).run()
        }
    }

    fun importLocalVideo(uri: Uri, onSuccess: () -> Unit) {
        // The copy, metadata and thumbnail are blocking file and media work, so they run off the
        // main thread; onSuccess runs back on it.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A failure to keep a persistable read grant is only logged. Import continues
                // because the file is copied into filesDir right away, and later reads use that
                // copy.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            var copiedFile: File? = null
            val retriever = MediaMetadataRetriever()
            try {
                val extension = guessExtensionFromUri(uri)
                // copiedFile is set as soon as the copy exists, so the catch below can delete it
                // if metadata reading or the insert fails.
                val localVideoFile = copyContentUriToFilesFile(
                    uri = uri,
                    baseName = "local_${System.currentTimeMillis()}",
                    extension = extension
                ).also { copiedFile = it }

                retriever.setDataSource(localVideoFile.absolutePath)
                val displayName = queryUriDisplayName(uri)
                // The title falls back from embedded metadata to the display name, then the Uri's
                // last path segment, then "Unknown Video". sanitizeLocalVideoTitle then swaps a
                // URI-looking title for the file name.
                val rawTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    ?.trim()?.takeIf { it.isNotBlank() }
                    ?: displayName?.trim()?.takeIf { it.isNotBlank() }
                    ?: uri.lastPathSegment?.trim()?.takeIf { it.isNotBlank() }
                    ?: "Unknown Video"
                val title = sanitizeLocalVideoTitle(
                    rawTitle,
                    displayName ?: uri.lastPathSegment ?: "import.$extension"
                )
                // Duration is in milliseconds from the metadata, or 0 when absent or not a number.
                // A duration of 0 also skips the thumbnail.
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L

                val mimeType = context.contentResolver.getType(uri).orEmpty().lowercase()
                val audioExtensions = setOf("mp3", "m4a", "wav", "flac", "aac", "ogg", "opus", "amr", "mka", "mpga")
                val isAudioOnly = mimeType.startsWith("audio/") || extension.lowercase() in audioExtensions

                // 视频取中间帧作为封面
                var thumbPath = ""
                if (!isAudioOnly && duration > 0L) {
                    // getFrameAtTime takes microseconds, so the millisecond duration is scaled.
                    // 120000 ms gives 1000 × 120000 / 2 = 60,000,000 µs, the midpoint.
                    // OPTION_CLOSEST_SYNC returns the nearest sync frame, not the exact one.
                    val midUs = 1000L * duration / 2L
                    try {
                        val bitmap = retriever.getFrameAtTime(midUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        if (bitmap != null) {
                            val coverFile = File(context.filesDir, "thumb_${System.currentTimeMillis()}_mid.jpg")
                            // Saved as JPEG at quality 85 into filesDir, and the bitmap is
                            // recycled after writing. A failure here only loses the thumbnail and
                            // leaves thumbPath empty.
                            FileOutputStream(coverFile).use { out ->
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            }
                            bitmap.recycle()
                            thumbPath = coverFile.absolutePath
                        }
                    } catch (e: Exception) {
                        Log.e("VideoFlow", "Local thumbnail generation failed", e)
                    }
                }

                val newVideo = VideoResource(
                    0L,
                    title,
                    duration,
                    thumbPath,
                    null,
                    localVideoFile.absolutePath,
                    null
                )
                videoDao.insertVideo(newVideo)
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Exception) {
                // A failure in the copy, metadata or insert removes the copy and ends as an Error
                // state; onSuccess is not called.
                e.printStackTrace()
                copiedFile?.delete()
                _transcribeState.value = TranscribeState.Error("本地视频导入失败: ${e.message}")
            } finally {
                // The retriever is released on every path, including failures.
                retriever.release()
            }
        }
    }

    /**
     * Copies the whole stream into cacheDir under baseName plus a cleaned extension: ".mkv"
     * becomes "mkv" and a blank one becomes "mp4". A file of the same name is overwritten, and a
     * null stream throws IllegalStateException.
     */
    private fun copyContentUriToCacheFile(uri: Uri, baseName: String, extension: String): File {
        val safeExt = extension.trim().removePrefix(".").ifBlank { "mp4" }
        val outFile = File(context.cacheDir, "$baseName.$safeExt")
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("Unable to open input stream for Uri")
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile
    }

    /**
     * Does the same copy into filesDir instead, where the file stays as the video's stored
     * localPath.
     */
    internal fun copyContentUriToFilesFile(uri: Uri, baseName: String, extension: String): File {
        val safeExt = extension.trim().removePrefix(".").ifBlank { "mp4" }
        val outFile = File(context.filesDir, "$baseName.$safeExt")
        context.contentResolver.openInputStream(uri).use { input ->
            if (input == null) throw IllegalStateException("Unable to open input stream for Uri")
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile
    }

    fun clearImportState() {
        _importState.value = null
    }

    fun confirmImport(
        selectedSubtitleUrl: String?, // 用户选中的字幕 URL，为 null 表示没有选中任何字幕
        selectedSubtitleExtension: String?, // 字幕扩展名，如 "srt", "vtt"
        shouldDownloadVideo: Boolean, // 是否下载视频
        useWhisperIfNoSubtitle: Boolean, // 是否在用户未选择字幕时使用 Whisper 转写
        selectedPartUrls: List<String>? = null, // 选中的分P URL列表，如果为null则导入所有分P
        targetCategory: String? = null
    ) {
        // Does nothing unless parseUrlForImport has produced a result. The import itself is the
        // extension in ConfirmImport.kt.
        val info = _importState.value ?: return
        // The overload takes the parsed info third, after the part URLs and the category, so its
        // argument order differs from this wrapper's.
        confirmImport(selectedPartUrls, targetCategory, info, selectedSubtitleUrl, selectedSubtitleExtension, shouldDownloadVideo, useWhisperIfNoSubtitle)
    }

    /**
     * All four values go in one edit, so batchImportProgress never sees a half-written update.
     * Passing isActive false makes that flow emit null.
     */
    internal suspend fun updateBatchImportProgress(
        isActive: Boolean,
        category: String,
        total: Int,
        completed: Int
    ) {
        context.dataStore.edit { prefs ->
            prefs[batchImportActiveKey] = isActive
            prefs[batchImportCategoryKey] = category
            prefs[batchImportTotalKey] = total
            prefs[batchImportCompletedKey] = completed
        }
    }
    
    /**
     * Does nothing without a stored subtitle path. An empty parse ends as an Error. If any cue
     * already has a translation, the file is reported Completed with its current path and is not
     * translated again.
     */
    fun translateSubtitlesOnly(video: VideoResource) {
        viewModelScope.launch(Dispatchers.IO) {
            val sourcePath = video.subtitlePath ?: return@launch
            try {
                val items = SubtitleUtils.parseSubtitle(sourcePath)
                if (items.isEmpty()) {
                    _transcribeState.value = TranscribeState.Error("无法读取字幕文件")
                    return@launch
                }
                
                // 检查是否已经是双语
                if (items.any { it.translation != null }) {
                     _transcribeState.value = TranscribeState.Completed(sourcePath)
                     return@launch
                }

                _transcribeState.value = TranscribeState.Translating(0f)
                performTranslation(video, items)
            } catch (e: Exception) {
                Log.e("VideoFlow", "Translate only failed", e)
                _transcribeState.value = TranscribeState.Error("节流翻译失败: ${e.message}")
            }
        }
    }

    fun checkAndTranslateSubtitle(video: VideoResource) {
        val path = video.subtitlePath ?: return
        // Skips starting a second translation while the shared state shows one in progress. Errors
        // inside are only logged and leave the state unchanged.
        if (_transcribeState.value is TranscribeState.Translating) return
        
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val items = SubtitleUtils.parseSubtitle(path)
                if (items.isEmpty()) return@launch

                // 检查是否已经是双语
                val isBilingual = items.any { item ->
                    item.translation != null && item.translation != item.text
                } || items.any { containsChinese(it.text) }

                if (!isBilingual) {
                    _transcribeState.value = TranscribeState.Translating(0f)
                    performTranslation(video, items)
                }
            } catch (e: Exception) {
                Log.e("VideoFlow", "Check/Translate failed", e)
            }
        }
    }

    /**
     * Checks each char against the CJK Unified, Compatibility and Extension A blocks, and returns
     * true on the first match.
     */
    internal fun containsChinese(text: String): Boolean {
        return text.any { 
            val block = Character.UnicodeBlock.of(it)
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS ||
            block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
        }
    }

    /**
     * Clears old translations in memory and in the database, then streams new ones and retries
     * blanks once. It writes sub_<id>_bi.vtt and points the row at that file. Any exception ends
     * as an Error, and an AuthException also sets authError.
     */
    internal suspend fun performTranslation(video: VideoResource, items: List<SubtitleItem>) {
        try {
            // 清掉旧译文后重新翻译
            val itemsToTranslate = items.map { it.copy(translation = null) }
            val texts = itemsToTranslate.map { it.text }
            subtitleMetadataDao.clearTranslations(video.id)

            val finalTranslations = MutableList(texts.size) { "" }

            // 1. 流式翻译，每批结果写入内存与数据库
            siliconFlowService.translateSubtitlesStreaming(texts) { startIndex, batch ->
                batch.forEachIndexed { offset, translation ->
                    val index = startIndex + offset
                    if (index in finalTranslations.indices && translation.isNotBlank()) {
                        finalTranslations[index] = translation
                        val startTime = itemsToTranslate[index].startTime
                        if (subtitleMetadataDao.updateTranslation(video.id, startTime, translation) == 0) {
                            subtitleMetadataDao.insertOrUpdate(
                                SubtitleMetadata(videoId = video.id, startTime = startTime, translation = translation)
                            )
                        }
                    }
                }
                val done = finalTranslations.count { it.isNotBlank() }
                _transcribeState.value = TranscribeState.Translating(done.toFloat() / texts.size)
            }

            // 2. 检查漏译
            val missingIndices = finalTranslations.mapIndexedNotNull { index, text ->
                if (text.isBlank()) index else null
            }

            if (missingIndices.isNotEmpty()) {
                Log.d("VideoFlow", "Found ${missingIndices.size} missing translations. Retrying...")
                // Only the blank positions are sent again, and only once. A retry batch index maps
                // back through missingIndices, so with missing [3, 7, 12] a result at retry index
                // 1 fills cue 7. Entries still blank after the retry are written without a
                // translation.
                val retryTexts = missingIndices.map { texts[it] }
                // 重试结果按 missingIndices 映射回原位置
                siliconFlowService.translateSubtitlesStreaming(retryTexts) { startIndex, batch ->
                    batch.forEachIndexed { offset, translation ->
                        val index = missingIndices.getOrNull(startIndex + offset) ?: return@forEachIndexed
                        if (translation.isNotBlank()) {
                            finalTranslations[index] = translation
                            val startTime = itemsToTranslate[index].startTime
                            if (subtitleMetadataDao.updateTranslation(video.id, startTime, translation) == 0) {
                                subtitleMetadataDao.insertOrUpdate(
                                    SubtitleMetadata(videoId = video.id, startTime = startTime, translation = translation)
                                )
                            }
                        }
                    }
                    val done = finalTranslations.count { it.isNotBlank() }
                    _transcribeState.value = TranscribeState.Translating(done.toFloat() / finalTranslations.size)
                }
            }

            // 3. 保存翻译结果
            val updatedItems = itemsToTranslate.mapIndexed { index, item ->
                val translation = finalTranslations[index]
                if (translation.isNotBlank()) {
                    item.copy(translation = translation)
                } else {
                    item
                }
            }

            // The name depends only on the video id, so each run overwrites the same bilingual
            // file.
            val newSubFile = File(context.filesDir, "sub_${video.id}_bi.vtt")
            SubtitleUtils.writeVtt(newSubFile.absolutePath, updatedItems)

            // Update DB
            val updatedVideo = videoDao.getVideoById(video.id)?.copy(subtitlePath = newSubFile.absolutePath)
            if (updatedVideo != null) {
                videoDao.insertVideo(updatedVideo)
                Log.d("VideoFlow", "Translation saved to ${newSubFile.absolutePath}")
                _transcribeState.value = TranscribeState.Completed(newSubFile.absolutePath)
            }
        } catch (e: Exception) {
            Log.e("VideoFlow", "Translation error", e)
            // An auth failure also raises authError.
            if (e is AuthException) {
                _authError.value = "AI API Key Error: ${e.message}"
            }
            _transcribeState.value = TranscribeState.Error("Translation failed: ${e.message}")
        }
    }

    /**
     * Splits on ASCII commas, full-width commas and newlines, and drops blank pieces. "a, b，c\n"
     * gives [a, b, c].
     */
    private fun parseTags(raw: String): List<String> {
        return raw.split(',', '，', '\n')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    /**
     * Trims the name, removes quotes, turns ASCII commas into full-width ones and keeps at most
     * four characters. "  'Podcasts' " becomes "Podc". Because trimming comes before the cut, a
     * result can end in a space, as "ted talks" gives "ted ".
     */
    internal fun normalizeCategoryName(input: String): String {
        return input
            .trim()
            .replace("\"", "")
            .replace("'", "")
            .replace(",", "，")
            .take(4)
    }

    /**
     * Runs once each time the ViewModel is created. A row whose trimmed category is not in
     * stableCategories gets a category inferred from its URLs, and its old category moves into the
     * tags. For example category "科技" on a YouTube link becomes category "YouTube" with "科技"
     * appended to its tags. If the merged tags come out blank, the old tags are kept.
     */
    private suspend fun repairLegacyCategoryData() {
        videoDao.getAllVideosOnce().forEach { video ->
            val currentCategory = video.category.trim()
            if (currentCategory in stableCategories) return@forEach

            val inferredBaseCategory = inferBaseCategory(video)
            val mergedTags = (parseTags(video.tags) + currentCategory)
                .filter { it.isNotBlank() && it != "全部" && it != inferredBaseCategory }
                .distinct()
                .joinToString(",")

            videoDao.insertVideo(
                video.copy(
                    category = inferredBaseCategory,
                    tags = mergedTags.ifBlank { video.tags }
                )
            )
        }
    }

    /**
     * Searches sourceUrl and streamUrl together, ignoring case. A Bilibili match wins over a
     * YouTube match, and anything else becomes "其他".
     */
    private fun inferBaseCategory(video: VideoResource): String {
        val source = buildString {
            append(video.sourceUrl.orEmpty())
            append(' ')
            append(video.streamUrl.orEmpty())
        }
        return when {
            source.contains("bilibili", ignoreCase = true) -> "Bilibili"
            source.contains("youtube", ignoreCase = true) || source.contains("googlevideo", ignoreCase = true) -> "YouTube"
            else -> "其他"
        }
    }

    /**
     * Leaves each video's category alone and adds the normalized name as a tag, without
     * duplicating it; videos then matches the row through its tag check. An empty set, or a name
     * that normalizes to blank or "全部", does nothing.
     */
    fun moveVideosToCategory(videoIds: Set<Long>, category: String) {
        if (videoIds.isEmpty()) return

        val normalizedCategory = normalizeCategoryName(category)
        if (normalizedCategory.isBlank() || normalizedCategory == "全部") return

        viewModelScope.launch(Dispatchers.IO) {
            val videos = videoDao.getVideosByIds(videoIds.toList())
            videos.forEach { video ->
                val mergedTags = (parseTags(video.tags) + normalizedCategory)
                    .distinct()
                    .joinToString(",")
                videoDao.insertVideo(video.copy(tags = mergedTags))
            }
        }
    }

    /**
     * An empty set returns before launching. Otherwise the deletion runs on the IO dispatcher.
     */
    fun deleteVideosByIds(videoIds: Set<Long>) {
        if (videoIds.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            videoDao.deleteVideosByIds(videoIds.toList())
        }
    }

    fun deleteVideo(video: VideoResource) {
        viewModelScope.launch {
            videoDao.deleteVideo(video)
        }
    }

}
