package com.example.onebook.ui.viewmodel

import android.net.Uri
import android.util.Log
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.utils.LocalVideoPathResolver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 将 content:// 或本机外部路径拷贝到应用 files，保证 FFmpeg 能直接读路径 */
suspend fun VideoViewModel.migrateLocalVideoIntoSandbox(video: VideoResource): VideoResource = withContext(Dispatchers.IO) {
    val lp = video.localPath?.trim() ?: return@withContext video
    val filesRoot = context.filesDir.absolutePath
    val cacheRoot = context.cacheDir.absolutePath

    when {
        lp.startsWith("content://") -> {
            try {
                val srcUri = Uri.parse(lp)
                // The name joins the id with the current milliseconds, so video 7 at time 1700
                // becomes sandbox_7_1700 and a repeated migration gets a new file.
                val dest = copyContentUriToFilesFile(
                    srcUri,
                    "sandbox_${video.id}_${System.currentTimeMillis()}",
                    guessExtensionFromUri(srcUri)
                )
                persistSandboxPath(video, dest)
            } catch (t: Throwable) {
                Log.e("VideoFlow", "migrate content:// localPath failed", t)
                video
            }
        }
        else -> {
            val fsPath = LocalVideoPathResolver.toFfmpegFilesystemPath(lp)
            if (fsPath.startsWith("content://")) {
                video
            } else {
                val src = File(fsPath)
                // Directories and missing or unreadable sources are logged and left unmigrated.
                if (!src.isFile || !src.exists() || !src.canRead()) {
                    OneBookDiag.w("VideoLoad", "Local path not migrated (source missing): id=${video.id} path=$lp")
                    video
                } else {
                    val abs = src.absolutePath
                    // Files already inside the app's files or cache dir need no copy
                    if (abs.startsWith(filesRoot) || abs.startsWith(cacheRoot)) {
                        video
                    } else {
                        try {
                            // A source named clip with no extension is saved as
                            // local_<id>_<millis>.mp4.
                            val ext = src.extension.ifBlank { "mp4" }
                            val dest = File(
                                context.filesDir,
                                "local_${video.id}_${System.currentTimeMillis()}.$ext"
                            )
                            // use closes both streams even when copyTo throws.
                            src.inputStream().use { input ->
                                dest.outputStream().use { output -> input.copyTo(output) }
                            }
                            persistSandboxPath(video, dest)
                        } catch (t: Throwable) {
                            Log.e("VideoFlow", "migrate external video file failed", t)
                            video
                        }
                    }
                }
            }
        }
    }
}
