package com.example.onebook.ui.viewmodel

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the preferences flow to the batch import progress (null when no import is active)
internal class BatchImportProgressFlow(
    private val upstream: Flow<Preferences>,
    private val model: VideoViewModel
) : Flow<VideoViewModel.BatchImportProgress?> {

    /**
     * Each collect starts its own upstream collection and yields one value per preferences
     * emission.
     */
    override suspend fun collect(collector: FlowCollector<VideoViewModel.BatchImportProgress?>) {
        upstream.collect(BatchImportProgressMapper(collector, model))
    }
}
