/*
 * Run is a suspend call, so it must be invoked from a coroutine. Exceptions from opening, copying
 * or the view model call are printed and not rethrown.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.net.Uri
import com.example.onebook.ui.viewmodel.ProfileViewModel
import java.io.File
import java.io.FileOutputStream

// Copies the picked image into app storage and stores its path as the avatar.
internal class SaveAvatarAction(
    private val context: Context,
    private val uri: Uri,
    private val viewModel: ProfileViewModel
) {
    suspend fun run() {
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            // The fixed file name means each new avatar overwrites the previous copy.
            val file = File(context.filesDir, "profile_avatar.jpg")

            if (inputStream != null) {
                inputStream.use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
            }

            // Stores the absolute path of the private copy rather than the picked Uri.
            viewModel.updateUserAvatarUri(file.absolutePath)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
