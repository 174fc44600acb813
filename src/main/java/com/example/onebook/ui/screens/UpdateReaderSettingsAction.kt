/*
 * Passes the given ReaderSettings unchanged to the view model's updateSettings, with no checks
 * here.
 */
package com.example.onebook.ui.screens

import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class UpdateReaderSettingsAction(
    private val readerViewModel: ReaderViewModel
) : (ReaderSettings) -> Unit {
    override fun invoke(settings: ReaderSettings) {
        readerViewModel.updateSettings(settings)
    }
}
