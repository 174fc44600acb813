/*
 * Applies one chunk of first-pass translations. It publishes progress, then stores each entry at
 * its absolute subtitle position in finalTranslations. Only non-blank entries are saved to the
 * metadata table, by updating the row first and inserting one if none matched.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleItem

internal suspend fun VideoViewModel.applyTranslationChunk(
    startIndex: Int,
    chunkTranslations: List<String>,
    texts: List<String>,
    itemsToTranslate: List<SubtitleItem>,
    finalTranslations: MutableList<String>,
    video: VideoResource
) {
    // Progress counts items done so far, including this chunk: startIndex 20 with 10 translations
    // over 100 texts gives 0.3.
    val progress = (startIndex + chunkTranslations.size).toFloat() / texts.size
    _transcribeState.value = VideoViewModel.TranscribeState.Translating(progress)

    chunkTranslations.forEachIndexed { i, trans ->
        val absoluteIndex = startIndex + i
        // Chunk entries beyond itemsToTranslate are ignored.
        if (absoluteIndex < itemsToTranslate.size) {
            // Blank translations still overwrite the slot here, but they are not persisted.
            finalTranslations[absoluteIndex] = trans
            val item = itemsToTranslate[absoluteIndex]
            if (trans.isNotBlank()) {
                val updated = subtitleMetadataDao.updateTranslation(video.id, item.startTime, trans)
                if (updated == 0) {
                    // No record exists in the DB yet, so insert one
                    subtitleMetadataDao.insertOrUpdate(
                        SubtitleMetadata(
                            videoId = video.id,
                            startTime = item.startTime,
                            translation = trans
                        )
                    )
                }
            }
        }
    }
}
