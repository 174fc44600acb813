/*
 * Turns the view model's AI failure events for this lookup into a user-facing error message state.
 */
package com.example.onebook.ui.folio

import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.ReaderViewModel
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectAiRequestFailure(
    viewModel: ReaderViewModel,
    lookupId: String,
    errorMessage: MutableState<String?>
) {
    viewModel.aiRequestFailedEvent.collectLatest { pair ->
        if (pair.first == lookupId) {
            // Only the exact reason "rate_limit" gets its own message; every other reason shares
            // the generic one.
            errorMessage.value = if (pair.second == "rate_limit") "请求过于频繁，请稍后再试" else "请求失败，请检查网络或配置"
        }
    }
}
