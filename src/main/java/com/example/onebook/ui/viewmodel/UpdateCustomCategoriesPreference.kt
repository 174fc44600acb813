/*
 * Saves the current custom categories into preferences as one newline-joined string under
 * customCategoriesKey.
 */
package com.example.onebook.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun VideoViewModel.updateCustomCategoriesPreference(preferences: MutablePreferences) {
    preferences[customCategoriesKey] = _customCategories.value.joinToString("\n")
}
