/*
 * Flips the shared timeline-sync visibility flag each time it is called. It reads the current
 * value first, so repeated calls alternate.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class ToggleTimelineSyncAction(
    private val showTimelineSyncState: MutableState<Boolean>
):()->Unit{
    var showTimelineSync by showTimelineSyncState
    override fun invoke() {
        showTimelineSync = !showTimelineSync
    }
}
