/*
 * Function object that passes the subtitle URL and extension, the download and whisper flags, and
 * the part URLs unchanged to confirmImport.
 */
package com.example.onebook.ui.screens

import com.example.onebook.ui.viewmodel.VideoViewModel

internal class VideoListConfirmImport(private val viewModel: VideoViewModel) : (String?, String?, Boolean, Boolean, List<String>?) -> Unit {
    override fun invoke(subUrl: String?, subExt: String?, download: Boolean, whisper: Boolean, partUrls: List<String>?) = viewModel.confirmImport(subUrl, subExt, download, whisper, partUrls)
}
