package com.example.onebook.utils

import java.util.Locale
import java.util.UUID

/**
 * Builds stored import file names from a random UUID and an extension derived from the display name
 * or MIME type.
 */
object ImportFileNames {

    fun safeStoredImportFileName(displayName: String, mimeType: String?): String {
        val ext = resolveExtension(displayName, mimeType)
        // Only the extension is taken from the display name; the random UUID makes up the rest.
        return "${UUID.randomUUID()}.$ext"
    }

    private fun resolveExtension(displayName: String, mimeType: String?): String {
        if (displayName.endsWith(".epub", ignoreCase = true) || mimeType == "application/epub+zip") {
            return "epub"
        }
        // With no dot this is empty. "Notes.PDF" gives "pdf" and "a.tar.gz" gives "gz". Anything
        // non-alphanumeric or longer than 10 characters becomes "bin".
        val raw = displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (raw.isNotEmpty() && raw.matches(Regex("[a-z0-9]{1,10}"))) {
            return raw
        }
        return "bin"
    }
}
