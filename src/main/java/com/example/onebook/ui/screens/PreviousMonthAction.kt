/*
 * Wraps the view model's previousMonth call as a reusable click callback.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.StatisticsViewModel

internal fun PreviousMonthAction(viewModel: StatisticsViewModel): () -> Unit =
    { viewModel.previousMonth() }
