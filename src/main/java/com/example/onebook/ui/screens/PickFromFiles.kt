/*
 * Function object that closes the add sheet, then, in a coroutine in the given scope, waits 200 ms
 * and opens the document picker.
 */
package com.example.onebook.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PickFromFiles(
    private val scope: CoroutineScope,
    private val showAddSheet: MutableState<Boolean>,
    private val localFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : () -> Unit {
    override fun invoke() {
        showAddSheet.value = false
        scope.launch {
            // Short pause after hiding the add sheet before opening the file picker
            delay(200)
            // Both video and audio MIME types are accepted. The picked Uri, or null if the user
            // cancels, is delivered to the launcher's callback.
            localFileLauncher.launch(arrayOf("video/*", "audio/*"))
        }
    }
}
