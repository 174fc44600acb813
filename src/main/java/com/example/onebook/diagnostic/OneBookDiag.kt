/*
 * Logs diagnostics to logcat under one tag and, once init has set a log file, also appends
 * timestamped lines to that file in internal storage. The i, w and e methods always log and
 * append, while d does both only in debug builds. Each file write goes through appendToFile, which
 * builds the line outside the lock and then runs the size check and the append together under
 * fileLock.
 */
package com.example.onebook.diagnostic

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView
import androidx.core.content.pm.PackageInfoCompat
import com.example.onebook.BuildConfig
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 诊断日志：过滤条件 `adb logcat -s OneBookDiag`
 *
 * 调用 [init] 后，日志同时追加到内部存储的日志文件。
 */
object OneBookDiag {
    const val TAG = "OneBookDiag"

    private const val LOG_DIR = "folio_logs"
    private const val LOG_FILE_NAME = "app_diag.log"
    /**
     * The cap is 524,288 bytes. The check runs before each append, so the file can pass the cap by
     * one entry before it is restarted.
     */
    private const val MAX_FILE_BYTES = 512 * 1024

    /**
     * Null until init runs, and appendToFile returns early while it is null, so only logcat output
     * is produced. Volatile so a file set by init on one thread is seen by loggers on other
     * threads.
     */
    @Volatile
    private var logFile: File? = null

    private val fileLock = Any()
    private val timeFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * 初始化日志文件，之后的日志会写入内部存储日志文件。
     */
    fun init(context: Context) {
        val dir = File(context.filesDir, LOG_DIR)
        dir.mkdirs()
        logFile = File(dir, LOG_FILE_NAME)
    }

    /**
     * SimpleDateFormat keeps mutable state, so formatting is synchronized on the formatter itself.
     */
    private fun fileTimestamp(): String = synchronized(timeFmt) { timeFmt.format(Date()) }

    private fun appendToFile(level: String, area: String, msg: String, t: Throwable?) {
        val f = logFile ?: return
        // A throwable adds its message on the same line and its full stack trace on the lines
        // after it.
        val tail = buildString {
            append(fileTimestamp())
            append(" [").append(level).append("]")
            append("[").append(area).append("] ")
            append(msg)
            if (t != null) {
                append(" ").append(t.message)
                append("\n")
                append(t.stackTraceToString())
            }
            append("\n")
        }
        synchronized(fileLock) {
            // Any failure during the file write is caught and dropped, so file output never throws
            // to the caller.
            runCatching {
                // 超过大小上限时清空文件重新开始
                if (f.exists() && f.length() > MAX_FILE_BYTES) {
                    // The file is recreated with a single marker line, and the pending entry is
                    // then appended after it.
                    f.delete()
                    FileWriter(f, false).use {
                        it.append(fileTimestamp())
                            .append(" [I][")
                            .append(TAG)
                            .append("] log rotated (size cap)\n")
                    }
                }
                FileWriter(f, true).use { it.append(tail) }
            }
        }
    }

    /** 设备与构建信息一行 */
    fun deviceSummary(context: Context, includeWebView: Boolean = true): String {
        val pm = context.packageManager
        val pkg = context.packageName
        // Any failure while reading package info yields "?" instead of propagating.
        val appVer = runCatching {
            @Suppress("DEPRECATION")
            val info = pm.getPackageInfo(pkg, 0)
            "${info.versionName} (${PackageInfoCompat.getLongVersionCode(info)})"
        }.getOrElse { "?" }
        val base =
            "manufacturer=${Build.MANUFACTURER} model=${Build.MODEL} sdk=${Build.VERSION.SDK_INT} app=$appVer debug=${BuildConfig.DEBUG}"
        if (!includeWebView) return base
        val webviewLine =
            runCatching {
                // getCurrentWebViewPackage exists from API 26, so older devices report n/a. A null
                // package reports null, and a thrown error becomes err: followed by its message.
                if (Build.VERSION.SDK_INT >= 26) {
                    val wv = WebView.getCurrentWebViewPackage()
                    if (wv != null) "${wv.packageName} ${wv.versionName}" else "null"
                } else {
                    "n/a"
                }
            }.getOrElse { "err:${it.message}" }
        return "$base webview=$webviewLine"
    }

    fun i(area: String, msg: String) {
        Log.i(TAG, "[$area] $msg")
        appendToFile("I", area, msg, null)
    }

    fun w(area: String, msg: String, t: Throwable? = null) {
        if (t != null) Log.w(TAG, "[$area] $msg", t) else Log.w(TAG, "[$area] $msg")
        appendToFile("W", area, msg, t)
    }

    fun e(area: String, msg: String, t: Throwable? = null) {
        if (t != null) Log.e(TAG, "[$area] $msg", t) else Log.e(TAG, "[$area] $msg")
        appendToFile("E", area, msg, t)
    }

    /** 详细调试，仅 Debug 构建输出 */
    fun d(area: String, msg: String) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, "[$area] $msg")
            appendToFile("D", area, msg, null)
        }
    }
}
