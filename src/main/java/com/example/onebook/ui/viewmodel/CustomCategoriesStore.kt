/*
 * Writes a category list straight into the view model's backing state, replacing the previous
 * value.
 */
package com.example.onebook.ui.viewmodel

internal class CustomCategoriesStore(private val viewModel: VideoViewModel) {
    suspend operator fun invoke(stored: List<String>) {
        viewModel._customCategories.value = stored
    }
}
