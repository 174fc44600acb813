/*
 * Reads each Preferences snapshot under the view model's custom category key and emits exactly one
 * list downstream per snapshot.
 */
package com.example.onebook.ui.viewmodel

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Turns the newline-separated category preference into a clean, distinct list.
internal class CustomCategoriesMapper(
    private val collector: FlowCollector<List<String>>,
    private val viewModel: VideoViewModel
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields an empty list. For example, "a\n\na" emits [a] when normalising
        // leaves "a" unchanged, because blank lines, the reserved literal and repeats are all
        // dropped.
        val stored: List<String> = value[viewModel.customCategoriesKey]
            ?.split("\n")
            ?.map { viewModel.normalizeCategoryName(it) }
            ?.filter { it.isNotBlank() && it != "全部" }
            ?.distinct()
            ?: emptyList()
        collector.emit(stored)
    }
}
