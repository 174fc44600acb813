/*
 * When settings switch to a CEFR level other than "None", runs analysis for the open chapter, but
 * only if no word analysis exists yet.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.data.model.ReaderSettings

internal suspend fun ReaderViewModel.handleSettingsChange(settings: ReaderSettings) {
    if (settings.cefrLevel != "None") {
        val path = _currentChapterPath.value
        if (path != null && _wordAnalysisState.value.isEmpty()) {
            Log.d(TAG, "Settings changed to ${settings.cefrLevel}, triggering analysis")
            analyzeChapterContent(path)
        }
    }
}
