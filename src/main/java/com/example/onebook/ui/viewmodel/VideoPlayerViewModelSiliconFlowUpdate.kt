/*
 * Passes the AI key, base URL and selected models from reader settings into the view model's
 * SiliconFlow service.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.model.ReaderSettings

fun VideoPlayerViewModel.applySiliconFlowConfig(settings: ReaderSettings) {
        siliconFlowService.updateConfig(
            apiKey = settings.aiApiKey,
            baseUrl = settings.aiBaseUrl,
            selectedModels = settings.aiSelectedModels
        )
    }
