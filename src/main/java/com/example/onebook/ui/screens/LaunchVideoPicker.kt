/*
 * Opens the system media picker limited to videos after a 200 ms pause. The launcher's callback,
 * set up by the caller, receives the chosen Uri or null.
 */
package com.example.onebook.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.delay

suspend fun launchVideoPicker(pickMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    delay(200)
    pickMediaLauncher.launch(
        PickVisualMediaRequest(
            mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly
        )
    )
}
