/*
 * Hides the intensive reading sheet, then asks the view model to clear its analysis result, every
 * time it is invoked.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.ReaderViewModel

private class CloseIntensiveReadingSheetAction(
    private val readerViewModel: ReaderViewModel,
    private val showIntensiveReadingSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showIntensiveReadingSheet.value = false
        readerViewModel.clearAnalysisResult()
    }
}
