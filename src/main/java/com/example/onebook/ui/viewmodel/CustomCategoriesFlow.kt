/*
 * Adapts a Preferences flow into a flow of category lists. Each collect subscribes upstream anew
 * and routes every snapshot through a CustomCategoriesMapper.
 */
package com.example.onebook.ui.viewmodel

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CustomCategoriesFlow(
    private val upstream: Flow<Preferences>,
    private val viewModel: VideoViewModel
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(CustomCategoriesMapper(collector, viewModel))
    }
}
