package com.example.onebook.ui.viewmodel

import com.example.onebook.data.model.ReaderSettings

// Pushes the AI settings from the reader settings into the translation service.
internal class ReaderSettingsSync(private val viewModel: VideoViewModel) {
    /**
     * Passes the key, base URL and model list through unchanged; nothing is validated or trimmed
     * here.
     */
    suspend operator fun invoke(settings: ReaderSettings) {
        viewModel.siliconFlowService.updateConfig(
            settings.aiApiKey,
            settings.aiBaseUrl,
            settings.aiSelectedModels
        )
    }
}
