/*
 * Wraps the view model's nextMonth call as a reusable click callback.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.StatisticsViewModel

internal fun NextMonthAction(viewModel: StatisticsViewModel): () -> Unit =
    { viewModel.nextMonth() }
