/*
 * Appends timestamped trace lines for one session to a per-book log file in the app's private
 * files directory. startSession must run first to choose the file; log, logError and endSession
 * append through the shared currentFile, and endSession clears it so later messages only reach the
 * system log.
 */
package com.gallelio.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FolioTraceLogger {
    private const val TAG = "FolioTraceLogger"
    private const val DIR_NAME = "folio_logs"
    private var currentFile: File? = null

    @JvmStatic
    fun startSession(context: Context, bookId: String?, bookTitle: String?, sourcePath: String?) {
        val dir = File(context.filesDir, DIR_NAME)
        dir.mkdirs()
        val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // Disallowed characters become underscores, so title "A/B" gives "A_B" and a null title
        // gives "unknown".
        val safeTitle = (bookTitle ?: "unknown").replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5._-]"), "_")
        currentFile = File(dir, "folio_${ts}_book_${bookId ?: "na"}_${safeTitle}.log")
        append("SESSION_START bookId=$bookId title=$bookTitle sourcePath=$sourcePath")
    }

    @JvmStatic
    fun log(message: String) {
        append(message)
    }

    @JvmStatic
    fun logError(message: String, t: Throwable? = null) {
        // trim drops the trailing space when t is null or has no message.
        append("ERROR $message ${ t?.message ?: "" }".trim())
    }

    @JvmStatic
    fun endSession(reason: String) {
        append("SESSION_END reason=$reason")
        currentFile = null
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private fun append(message: String) {
        val f = currentFile
        if (f == null) {
            Log.w(TAG, "No active session: $message")
            return
        }
        // Write failures are logged, not thrown, so tracing cannot crash the caller.
        runCatching {
            FileWriter(f, true).use { writer ->
                writer.append("${now()} $message\n")
            }
        }.onFailure { Log.e(TAG, "Failed writing trace", it) }
    }
}
