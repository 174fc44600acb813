package com.example.onebook.ui.screens

import android.net.Uri
import com.example.onebook.ui.viewmodel.VideoViewModel

/**
 * Result callback of the photo picker: a picked video is imported, a cancel (null) does nothing.
 */
class PickMediaLauncherCallback(
    private val viewModel: VideoViewModel,
    private val onImported: () -> Unit
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        uri?.let { viewModel.importLocalVideo(it, onImported) }
    }
}
