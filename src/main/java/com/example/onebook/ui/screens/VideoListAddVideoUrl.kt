/*
 * Turns a typed link into an import request. It trims the text, drops one trailing period, marks
 * loading and clears any old error, then asks the view model to parse it. The callback ends
 * loading and stores its message as the error.
 */
package com.example.onebook.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.example.onebook.ui.viewmodel.VideoViewModel
import com.example.onebook.ui.viewmodel.parseUrlForImport

internal class VideoListAddVideoUrl(private val viewModel: VideoViewModel, private val isLoading: MutableState<Boolean>, private val errorMessage: MutableState<String?>) : (String) -> Unit {
    override fun invoke(rawUrl: String) {
        isLoading.value = true
        errorMessage.value = null
        var url = rawUrl.trim()
        if (url.endsWith(".")) url = url.substring(0, url.length - 1)
        Log.d("VideoDebug", "AddVideoDialog: Input='$rawUrl', Cleaned='$url'")
        viewModel.parseUrlForImport(url) { msg ->
            isLoading.value = false
            errorMessage.value = msg
        }
    }
}
