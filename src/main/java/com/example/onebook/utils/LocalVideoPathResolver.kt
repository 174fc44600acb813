package com.example.onebook.utils

import android.net.Uri

/**
 * Normalises a stored video location (content URI, file URI or "raw:" pseudo-URI) into a
 * filesystem path or passes it through unchanged.
 */
object LocalVideoPathResolver {

    fun toFfmpegFilesystemPath(stored: String): String {
        val t = stored.trim()
        // Content URIs have no filesystem path, so they are returned unchanged.
        if (t.startsWith("content://")) return t
        if (t.startsWith("file://", ignoreCase = true)) {
            // Uri.path is already decoded ("%20" becomes a space, a "+" stays a plus), so it is
            // not decoded a second time.
            return Uri.parse(t).path ?: t.removePrefix("file://").removePrefix("File://")
        }
        if (t.startsWith("raw:", ignoreCase = true)) {
            var rest = t.removePrefix("raw:").removePrefix("RAW:").trim()
            // "raw:storage/a.mp4" becomes "/storage/a.mp4".
            if (!rest.startsWith("/")) rest = "/$rest"
            return rest
        }
        return t
    }

    fun isLikelyPseudoUriPath(stored: String): Boolean {
        val t = stored.trim()
        return t.startsWith("raw:", ignoreCase = true) || t.startsWith("file://", ignoreCase = true)
    }

    fun describeForLogs(stored: String): String {
        val t = stored.trim()
        // Strings longer than 120 characters shrink to 60 + 1 + 40 = 101 characters.
        return if (t.length > 120) "${t.take(60)}…${t.takeLast(40)}" else t
    }
}
