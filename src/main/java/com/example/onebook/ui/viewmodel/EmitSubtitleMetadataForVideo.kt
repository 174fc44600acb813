/*
 * Turns the current video id into a flow of its subtitle metadata keyed by start time, emitting a
 * single empty map when no video is selected.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.SubtitleMetadata
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal suspend inline fun FlowCollector<Map<Long, SubtitleMetadata>>.emitSubtitleMetadataForVideo(viewModel: VideoPlayerViewModel, currentVideoId: Long?) {
            if (currentVideoId != null) {
                // associateBy keeps the last row for a repeated start time, so each subtitle start
                // maps to one metadata entry.
                emitAll(
                    viewModel.subtitleMetadataDao.getMetadataForVideo(currentVideoId)
                        .map { list -> list.associateBy { it.startTime } }
                )
            } else {
                emitAll(flowOf(emptyMap()))
            }
        }
