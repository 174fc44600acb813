/*
 * Writes one chunk of retried translations back into finalTranslations and the subtitle metadata
 * table. Each chunk entry is routed through missingIndices to the subtitle it belongs to, and
 * blank entries are skipped so the earlier value stays.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.SubtitleItem

internal suspend fun VideoViewModel.applyRetryChunk(
    startIndex: Int,
    chunk: List<String>,
    missingIndices: List<Int>,
    itemsToTranslate: List<SubtitleItem>,
    finalTranslations: MutableList<String>,
    video: VideoResource
) {
    chunk.forEachIndexed { i, trans ->
        val retryIndex = startIndex + i
        // Entries past the end of missingIndices are dropped.
        if (retryIndex < missingIndices.size) {
            val originalIndex = missingIndices[retryIndex]
            if (trans.isNotBlank()) {
                finalTranslations[originalIndex] = trans
                val item = itemsToTranslate[originalIndex]
                val updated = subtitleMetadataDao.updateTranslation(video.id, item.startTime, trans)
                // A zero result means no row matched this video and start time, so a new row is
                // inserted.
                if (updated == 0) {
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
