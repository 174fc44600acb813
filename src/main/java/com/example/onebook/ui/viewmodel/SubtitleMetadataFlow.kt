/*
 * Turns a flow of subtitle metadata lists into a flow of maps keyed by start time, and maps each
 * list the source emits again on every collection.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.SubtitleMetadata
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * 将 List<SubtitleMetadata> Flow 转换为 startTime -> metadata 的 Map。
 */
class SubtitleMetadataFlow(
    private val source: Flow<List<SubtitleMetadata>>
) : Flow<Map<Long, SubtitleMetadata>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, SubtitleMetadata>>) {
        // associateBy keeps the last item for a repeated startTime.
        source.map { list -> list.associateBy { it.startTime } }.collect(collector)
    }
}
