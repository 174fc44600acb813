/*
 * Flow collector that pushes each emitted list of strings into the view model's entities state.
 */
package com.example.onebook.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ExtractedEntitiesCollector(
            private val viewModel: VideoPlayerViewModel
        ) : FlowCollector<List<String>> {
            override suspend fun emit(value: List<String>) {
                // Each emission replaces the whole list rather than appending to it.
                viewModel._entities.value = value
            }
        }
