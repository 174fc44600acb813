package com.example.onebook.ui.screens

import android.net.Uri
import com.example.onebook.ui.viewmodel.VideoViewModel

/**
 * Result callback of the file picker: a picked Uri is imported, a cancel (null) does nothing.
 */
class LocalFileLauncherCallback(
    private val viewModel: VideoViewModel,
    private val onImported: () -> Unit
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        uri?.let { viewModel.importLocalVideo(it, onImported) }
    }
}
