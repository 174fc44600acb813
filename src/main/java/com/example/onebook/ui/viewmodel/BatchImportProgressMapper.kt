/*
 * Turns each preferences snapshot into batch import progress and forwards it downstream. The value
 * is null unless the active flag is stored and true.
 */
package com.example.onebook.ui.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BatchImportProgressMapper(private val collector: FlowCollector<VideoViewModel.BatchImportProgress?>, private val model: VideoViewModel) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val isActive = value[model.batchImportActiveKey] ?: false
        val progress = if (isActive) {
            // Missing category, total or completed keys fall back to empty text or zero, so an
            // active import with no total reports total 0.
            VideoViewModel.BatchImportProgress(
                isActive = true,
                category = value[model.batchImportCategoryKey] ?: "",
                total = value[model.batchImportTotalKey] ?: 0,
                completed = value[model.batchImportCompletedKey] ?: 0
            )
        } else null
        collector.emit(progress)
    }
}
