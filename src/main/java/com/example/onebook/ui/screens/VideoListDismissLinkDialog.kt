/*
 * Function object that hides the link dialog by setting its shared flag to false.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState

internal class VideoListDismissLinkDialog(private val showLinkDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLinkDialog.value = false
    }
}
