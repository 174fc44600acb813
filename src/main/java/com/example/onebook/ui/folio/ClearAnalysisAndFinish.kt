/*
 * A callable that clears the view model's analysis result and then runs the finish callback.
 */
package com.example.onebook.ui.folio

import com.example.onebook.ui.viewmodel.ReaderViewModel

internal class ClearAnalysisAndFinish(
    private val viewModel: ReaderViewModel,
    private val onFinish: () -> Unit
) : () -> Unit {
    override fun invoke() {
        viewModel.clearAnalysisResult()
        onFinish()
    }
}
