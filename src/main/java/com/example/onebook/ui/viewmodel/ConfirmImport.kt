/*
 * Imports either one parsed video or a batch of selected part URLs as database rows, inside a
 * coroutine launched on the view model scope. Items are handled one after another: each is saved
 * with insertVideo, then may get a subtitle download followed by a background translation step, a
 * video download whose progress updates the transcribe state, and Whisper subtitle generation. A
 * batch first creates and selects its own custom category, then reports progress after each item.
 * Import state is cleared at the end, or after any failure that reaches the outer catch.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.example.onebook.utils.ParsedVideoInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 确认导入：为单个视频或批量分P创建视频记录并触发后续流程。
 *
 * 单个视频：创建 1 条；批量分P：创建 N 条，共用同一个批量分类名。
 * 每条记录依次下载字幕、下载视频；未选择字幕时可按需生成字幕。
 */
internal fun VideoViewModel.confirmImport(
    selectedPartUrls: List<String>?,
    targetCategory: String?,
    parsedInfo: ParsedVideoInfo,
    selectedSubtitleUrl: String?,
    selectedSubtitleExtension: String?,
    shouldDownloadVideo: Boolean,
    useWhisperIfNoSubtitle: Boolean
) {
    viewModelScope.launch {
        try {
            Log.d("VideoFlow", "3. [Import-Confirm] User clicked Start.")
            // Trimming, dropping blanks and removing duplicates turns [" a ", "a", ""] into ["a"].
            // That counts as a single import, so parsedInfo is used instead of re-parsing the URL.
            val cleaned = selectedPartUrls?.map { it.trim() }?.filter { it.isNotBlank() }?.distinct()
            val isBatch = cleaned != null && cleaned.size > 1
            val batchCategory = if (isBatch) buildBatchCategoryName(targetCategory ?: parsedInfo.video.title) else ""

            val currentCat = _selectedCategory.value
            // A blank selection and the "全部" category both mean no top category is selected.
            val selectedTopCategory = if (currentCat.isBlank() || currentCat == "全部") null else currentCat

            // Priority order is the batch name, then the explicit target, then the currently
            // selected category, then "其他".
            val importCategory = when {
                isBatch -> batchCategory
                !targetCategory.isNullOrBlank() -> targetCategory
                selectedTopCategory != null -> selectedTopCategory
                else -> "其他"
            }
            val category = normalizeCategoryName(importCategory)

            // When isBatch is true, cleaned is non-null and holds at least two URLs.
            val totalCount = if (isBatch) cleaned!!.size else 1
            if (isBatch) {
                updateBatchImportProgress(isActive = true, category = batchCategory, total = totalCount, completed = 0)
                selectCategory(batchCategory)
                // The batch category is added to the custom list only once and then persisted.
                if (!_customCategories.value.contains(batchCategory)) {
                    _customCategories.update { it + batchCategory }
                    persistCustomCategories()
                }
            }

            for (idx in 0 until totalCount) {
                // Batch parts are re-parsed one at a time. A failure here jumps to the outer
                // catch, so items saved earlier stay saved.
                val detailVideo = if (isBatch) videoParser.getVideoDetails(cleaned!![idx]).video else parsedInfo.video
                // Rows are matched by URL, so re-importing a video updates its row instead of adding one.
                val existingId = detailVideo.sourceUrl?.let { videoDao.getVideoByUrl(it) }?.id ?: 0L
                val baseVideo = detailVideo.copy(id = existingId, category = category, tags = category)
                // The id returned here names the subtitle and video files and is reused by later
                // updates.
                val videoId = videoDao.insertVideo(baseVideo)
                var video = baseVideo.copy(id = videoId)
                _processingVideoId.value = videoId
                Log.d("VideoFlow", "4. [Import-Save] Video Saved to DB. ID=$videoId")
                Log.d("VideoFlow", "   SourceUrl: ${video.sourceUrl}")
                Log.d("VideoFlow", "   StreamUrl: ${video.streamUrl}")

                // 6. 下载字幕
                selectedSubtitleUrl?.let { subUrl ->
                    try {
                        val ext = selectedSubtitleExtension ?: "vtt"
                        val subFile = File(context.filesDir, "sub_$videoId.$ext")
                        videoParser.downloadSubtitle(subUrl, subFile)

                        video = video.copy(subtitlePath = subFile.absolutePath)
                        videoDao.insertVideo(video)

                        // 7. 在当前协程作用域中异步处理字幕文件
                        launch {
                            // This child coroutine runs alongside the rest of the loop. The lambda
                            // captures the var video, so it reads the value current when it is
                            // called, which can include a later localPath.
                            ImportTranslationAction(subFile, this@confirmImport) { video }()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A subtitle failure is recorded but does not stop the video download or
                        // the next item.
                        _transcribeState.value = VideoViewModel.TranscribeState.Error("Subtitle download failed: ${e.message}")
                    }
                }

                // 8. 视频下载（如已选择）
                val streamUrl = video.streamUrl
                if (shouldDownloadVideo && streamUrl != null) {
                    try {
                        _transcribeState.value = VideoViewModel.TranscribeState.DownloadingVideo(0f)
                        val videoFile = File(context.filesDir, "video_$videoId.mp4")
                        // collect suspends until the download ends. A progress value of 45 becomes
                        // 0.45.
                        videoParser.downloadVideo(streamUrl, videoFile)
                            .flowOn(Dispatchers.IO)
                            .collect { progress ->
                                val progressValue = progress / 100f
                                _transcribeState.value = VideoViewModel.TranscribeState.DownloadingVideo(progressValue)
                            }

                        // localPath is stored only after the whole flow completes without
                        // throwing.
                        video = video.copy(localPath = videoFile.absolutePath)
                        videoDao.insertVideo(video)
                    } catch (e: Exception) {
                        _transcribeState.value = VideoViewModel.TranscribeState.Error("Download failed: ${e.message}")
                    }
                }

                // 9. 未选择字幕时按需用 Whisper 生成字幕
                if (useWhisperIfNoSubtitle && selectedSubtitleUrl == null) {
                    // This runs whenever no subtitle URL was chosen, even if the video download
                    // failed.
                    generateSubtitles(video)
                }

                if (isBatch) {
                    // For three parts, finishing the second reports completed = 2 of 3.
                    updateBatchImportProgress(isActive = true, category = batchCategory, total = totalCount, completed = idx + 1)
                }
            }

            clearImportState()
            if (isBatch) updateBatchImportProgress(isActive = false, category = "", total = 0, completed = 0)
        } catch (e: Exception) {
            e.printStackTrace()
            // Batch progress is reset even when the import was a single video.
            updateBatchImportProgress(isActive = false, category = "", total = 0, completed = 0)
            clearImportState()
        }
    }
}
