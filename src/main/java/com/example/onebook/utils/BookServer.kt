/*
 * Runs an embedded HTTP server on port 8080 that serves files from the app's filesDir/books
 * directory through URLs of the form /local/<absolute path>. Each request goes through serve,
 * which decodes the path and confines it to the books root. HTML and XHTML files are parsed with
 * Jsoup and stripped of styles and scripts before sending, and other files are streamed as they
 * are. A missing file triggers a search near the requested path for a file with the same name,
 * which is served in its place if found. Otherwise an HTML debug page is returned for page
 * requests and plain text for anything else. Because the class is a singleton, every injection
 * point shares one server, and startServer must run before any request is answered.
 */
package com.example.onebook.utils

import android.content.Context
import android.text.TextUtils
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import javax.inject.Singleton
import org.jsoup.Jsoup

// Extends NanoHTTPD to serve the books extracted under filesDir/books
@Singleton
class BookServer @Inject constructor(
    @ApplicationContext private val context: Context
) : NanoHTTPD(8080) {

    /**
     * Called by NanoHTTPD for each request. Only the /local/ prefix is handled, and every other
     * URI gets the blocked page at the end.
     */
    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        Log.d("BookServer", "Request URI: $uri")

        // 1. Function to serve local files (/local/...)
        if (uri.startsWith("/local/")) {
            // Keeps the slash that follows "/local"
            val rawPath = uri.substring(6)
            
            // Decode the URL component to handle %2F and other encodings
            var decodedPath = try {
                // URLDecoder also turns '+' into a space. A malformed escape such as "%zz" throws,
                // and the undecoded path is then used as it is.
                URLDecoder.decode(rawPath, "UTF-8")
            } catch (e: Exception) {
                rawPath
            }

            // Treat the path as absolute
            if (!decodedPath.startsWith("/")) {
                decodedPath = "/$decodedPath"
            }
            val file = File(decodedPath)
            // Only files inside filesDir/books are served; any other path is not found
            val booksRoot = File(context.filesDir, "books").canonicalPath + File.separator
            // The canonical path resolves ".." and symlinks, so "/books/../other" falls outside
            // the root. The trailing separator keeps a sibling such as "books2" from matching the
            // prefix. The books directory itself never passes, because its canonical path has no
            // trailing separator.
            if (!file.canonicalPath.startsWith(booksRoot)) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "File not found: $decodedPath")
            }

            Log.d("BookServer", "Serving file: $decodedPath | Exists: ${file.exists()} | IsFile: ${file.isFile}")

            // Directories fail isFile and fall through to the not-found handling below.
            if (file.exists() && file.isFile) {
                val mimeType = determineMimeType(file.name)
                Log.d("BookServer", "Serving file: ${file.name} with MIME: $mimeType")
                
                // Sanitize HTML to strip its styling
                if (mimeType == "text/html" || mimeType == "application/xhtml+xml") {
                    // The charset is appended because serveSanitizedHtml re-encodes its output as
                    // UTF-8.
                    return serveSanitizedHtml(file, "$mimeType; charset=UTF-8")
                }
                
                // Stream other files (images, css, js)
                try {
                    return newChunkedResponse(Response.Status.OK, mimeType, FileInputStream(file))
                } catch (e: IOException) {
                    Log.e("BookServer", "Error serving file", e)
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Internal Error: ${e.message}")
                }
            }
            
            // Debug Info Construction
            Log.w("BookServer", "File not found: $decodedPath")
            // The debug page is built for every missing file, not only HTML ones. The same
            // directory walk also supplies the fallback file.
            val errorBreakdown = StringBuilder()
            
            // 1. Try to find closest existing directory and list contents
            val fileName = file.name
            // Climbs from the missing file's parent until an existing directory is found. The
            // result is null if no ancestor exists.
            var checkDir = file.parentFile
            while (checkDir != null && !checkDir.exists()) {
                checkDir = checkDir.parentFile
            }
            
            errorBreakdown.append("<html><body style='background: white; color: black;'>")
            errorBreakdown.append("<h1>Debug: File Not Found</h1>")
            errorBreakdown.append("<p><strong>Requested URI:</strong> ${TextUtils.htmlEncode(uri)}</p>")
            errorBreakdown.append("<p><strong>Resolved Path:</strong> ${TextUtils.htmlEncode(decodedPath)}</p>")
            errorBreakdown.append("<p><strong>Exists:</strong> ${file.exists()}</p>")
            
            errorBreakdown.append("<p><strong>Nearest existing dir:</strong> ${checkDir?.absolutePath?.let(TextUtils::htmlEncode)}</p>")
            
            // List the files in that dir recursively, up to depth 5, when it lies inside
            // filesDir/books
            errorBreakdown.append("<ul>")
            
            var foundFile: File? = null

            // The separator is appended here so that the books root itself qualifies, unlike the
            // check on the requested file.
            if (checkDir != null && (checkDir.canonicalPath + File.separator).startsWith(booksRoot)) {
                 checkDir.walkTopDown().maxDepth(5).forEach { f ->
                     errorBreakdown.append("<li>${TextUtils.htmlEncode(f.absolutePath.substringAfter(checkDir!!.parent ?: ""))}</li>")
                     // Keeps the first case-insensitive name match in top-down walk order, at most
                     // five levels deep. A same-named file in a different subfolder of the book
                     // can therefore be chosen.
                     if (foundFile == null && f.isFile && f.name.equals(fileName, ignoreCase = true)) {
                         foundFile = f
                     }
                 }
            }
            errorBreakdown.append("</ul>")
            
            // 2. Scan the parent 'books' root if possible
            // Expected structure: .../books/<book>/...
            // We look for "books" in the path segments
            val segments = decodedPath.split("/")
            // The first "books" segment marks the root. For "/a/files/books/novel/ch1.html", the
            // segments are ["", "a", "files", "books", "novel", "ch1.html"], booksIndex is 3, and
            // subList(0, 5) joins to "/a/files/books/novel". The leading empty segment restores
            // the leading slash.
            val booksIndex = segments.indexOf("books")
            if (booksIndex != -1 && booksIndex + 1 < segments.size) {
                val rootPath = segments.subList(0, booksIndex + 2).joinToString("/") 
                val rootDir = File(rootPath)
                errorBreakdown.append("<h2>Full File Scan (Root: ${TextUtils.htmlEncode(rootDir.name)})</h2><ul>")
                // The book directory is listed only when it lies inside the books root, checked
                // the same way as the listing above.
                if (rootDir.exists() && (rootDir.canonicalPath + File.separator).startsWith(booksRoot)) {
                    rootDir.walkTopDown().maxDepth(10).forEach { f ->
                         if (f.isFile) { // Only files
                            // Paths are shown from just after their first "books/".
                            errorBreakdown.append("<li>${TextUtils.htmlEncode(f.absolutePath.substringAfter("books/"))}</li>")
                         }
                    }
                } else {
                    errorBreakdown.append("<li>Book root not found: ${TextUtils.htmlEncode(rootPath)}</li>")
                }
                errorBreakdown.append("</ul>")
            }

            errorBreakdown.append("</body></html>")

            // Fallback: serve a file with the same name found near the requested path
            if (foundFile != null) {
                // The fallback file is served with a normal 200 status, so the client cannot tell
                // it apart from the requested file.
                Log.d("BookServer", "Smart Fallback: Found ${foundFile!!.absolutePath}")
                val mimeType = determineMimeType(foundFile!!.name)
                 if (mimeType == "text/html" || mimeType == "application/xhtml+xml") {
                    // Here the bare MIME type is passed, without the charset suffix used in the
                    // main path.
                    return serveSanitizedHtml(foundFile!!, mimeType)
                }
                try {
                    return newChunkedResponse(Response.Status.OK, mimeType, FileInputStream(foundFile!!))
                } catch (e: IOException) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Fallback Error: ${e.message}")
                }
            }

            // The match is case-sensitive and covers only ".html" and ".xhtml". A missing ".htm"
            // or ".HTML" file gets the plain-text 404.
            if (!decodedPath.endsWith(".html") && !decodedPath.endsWith(".xhtml")) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "File not found: $decodedPath")
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", errorBreakdown.toString())
            }
        } else {
             // The URI is HTML-encoded before being placed in the page, as in every other spot
             // where request data enters the HTML.
             val blockmsg = "<html><body style='background:white; color:red'><h1>404 Blocked</h1><p>URI did not match /local/</p><p>URI: ${TextUtils.htmlEncode(uri)}</p></body></html>"
             return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", blockmsg)
        }
    }
    
    // Helper for sanitizing & streaming HTML
    private fun serveSanitizedHtml(file: File, mimeType: String): Response {
         try {
            val startTime = System.currentTimeMillis()
            // Reads the file as UTF-8 regardless of any encoding the file itself declares.
            val doc = Jsoup.parse(file, "UTF-8")
            // Remove stylesheets and scripts
            doc.select("style").remove()
            // Only linked stylesheets are dropped. Other link elements, such as icons, stay.
            doc.select("link[rel=stylesheet]").remove()
            doc.select("script").remove()
            // Remove inline styles
            doc.select("[style]").removeAttr("style")
            
            // Serializes the whole cleaned document, including the head and body that Jsoup adds
            // if the file lacks them.
            val cleanHtml = doc.toString()
            Log.d("BookServer", "Sanitized HTML for ${file.name} in ${System.currentTimeMillis() - startTime}ms")
            
            val bytes = cleanHtml.toByteArray(StandardCharsets.UTF_8)
            val stream = ByteArrayInputStream(bytes)
            return newChunkedResponse(Response.Status.OK, mimeType, stream)
        } catch (e: Exception) {
            Log.e("BookServer", "Error sanitizing HTML", e)
            // Upon error, fallback to raw stream
            try {
                // On any parse or serialization failure, the original unsanitized file is sent
                // with the same MIME type.
                return newChunkedResponse(Response.Status.OK, mimeType, FileInputStream(file))
            } catch (e2: IOException) {
                 // The message reported comes from the first exception, not from the failed
                 // fallback.
                 return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: ${e.message}")
            }
        }
    }

    fun startServer() {
        // The isAlive check makes repeated calls do nothing. A failed start, for example when port
        // 8080 is taken, is only logged, so callers must use isServerRunning to see whether it
        // worked.
        if (!isAlive) {
            try {
                start()
                Log.d("BookServer", "Server started on port 8080")
            } catch (e: IOException) {
                Log.e("BookServer", "Error starting server", e)
            }
        }
    }

    fun isServerRunning(): Boolean {
        return isAlive
    }

    /**
     * Matches the lowercased suffix, so "COVER.JPG" gives image/jpeg. Branches are tried in order.
     * Any unlisted extension, such as ".ttf", is served as text/plain.
     */
    private fun determineMimeType(fileName: String): String {
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".html") || lower.endsWith(".xhtml") || lower.endsWith(".htm") -> "text/html"
            lower.endsWith(".css") -> "text/css"
            lower.endsWith(".js") -> "application/javascript"
            lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
            lower.endsWith(".png") -> "image/png"
            lower.endsWith(".gif") -> "image/gif"
            lower.endsWith(".svg") -> "image/svg+xml"
            lower.endsWith(".webp") -> "image/webp"
            lower.endsWith(".xml") -> "text/xml"
            lower.endsWith(".mp3") -> "audio/mpeg"
            lower.endsWith(".ogg") -> "audio/ogg"
            lower.endsWith(".wav") -> "audio/wav"
            else -> {
                Log.w("BookServer", "Unknown file extension for $fileName, defaulting to text/plain")
                "text/plain"
            }
        }
    }
}
