/*
 * Writes a subtitle PDF for a video off the main thread and reports the outcome through a callback
 * on the main thread.
 */
package com.example.onebook.ui.viewmodel

import android.os.Environment
import com.example.onebook.utils.PdfExporter
import com.example.onebook.utils.SubtitleItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend inline fun VideoPlayerViewModel.exportPdfInBackground(videoTitle: String, subtitles: List<SubtitleItem>, crossinline onResult: (Boolean, String) -> Unit) {
    withContext(Dispatchers.IO) {
        try {
            // Any character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, e.g. "My Video!" gives "My_Video__subtitles.pdf".
            val fileName = videoTitle.replace(Regex("[^a-zA-Z0-9._-]"), "_") + "_subtitles.pdf"
            val documentsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)

            // Creates the app-specific documents folder only when it was returned but not yet on
            // disk.
            if (documentsDir != null && !documentsDir.exists()) {
                documentsDir.mkdirs()
            }

            val file = File(documentsDir, fileName)
            
            PdfExporter.exportSubtitles(context, subtitles, file)

            // 返回到主线程更新UI提示
            withContext(Dispatchers.Main) {
                onResult(true, file.absolutePath)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                // On any exception the callback gets false with the exception message, or a fixed
                // fallback text when the message is null.
                onResult(false, e.message ?: "Failed to generate bilingual PDF")
            }
        }
    }
}
