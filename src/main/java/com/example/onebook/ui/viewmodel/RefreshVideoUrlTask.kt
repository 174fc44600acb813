package com.example.onebook.ui.viewmodel

import android.util.Log
import com.example.onebook.data.local.entities.VideoResource
import java.util.regex.Pattern
import kotlinx.coroutines.withTimeout

/**
 * Resolves a fresh stream URL for the video, saves it and passes the saved copy to onResult; every
 * failure path passes null instead.
 */
internal class RefreshVideoUrlTask(
    private val video: VideoResource,
    private val model: VideoViewModel,
    private val onResult: (VideoResource?) -> Unit
) {

    suspend fun run() {
        try {
            var sourceUrl = video.sourceUrl

            // Fallback: If sourceUrl is missing, try to reconstruct a YouTube URL from the thumbnail
            if (sourceUrl == null) {
                val regex = Pattern.compile("/vi/([a-zA-Z0-9_-]+)/")
                val matcher = regex.matcher(video.thumbUrl)
                if (matcher.find()) {
                     val id = matcher.group(1)
                     sourceUrl = "https://www.youtube.com/watch?v=$id"
                } else if (video.category == "YouTube" && video.thumbUrl.isNotEmpty()) {
                    // Try simple splitting if regex fails
                    val parts = video.thumbUrl.split("/")
                    // Only for category "YouTube": uses whatever segment follows "vi", even if it
                    // has characters the regex rejects.
                    val viIndex = parts.indexOf("vi")
                    if (viIndex != -1 && viIndex + 1 < parts.size) {
                        sourceUrl = "https://www.youtube.com/watch?v=${parts[viIndex + 1]}"
                    }
                }
            }

            // Sanitize URL (Remove a trailing dot)
            if (sourceUrl != null && sourceUrl.endsWith(".")) {
                // Strips one trailing dot only; "x.." becomes "x.".
                sourceUrl = sourceUrl.substring(0, sourceUrl.length - 1)
            }

            Log.d("VideoDebug", "Attempting refresh for ID=${video.id}, SourceUrl=$sourceUrl")

            if (sourceUrl == null) {
                Log.e("VideoDebug", "Refresh failed: URL resolution failed")
                onResult(null)
                return
            }

            // Fetch new URL with Timeout (60s)
            val info = withTimeout(60000L) {
                // After 60 s withTimeout throws, and the catch below turns that into
                // onResult(null).
                model.fetchParsedVideoInfo(sourceUrl!!)
            }
            val newUrl = info.video.streamUrl
            val newHeaders = info.video.headers
            
            // Logs at most the first 20 characters of the stream URL.
            Log.d("VideoDebug", "Refresh result: StreamUrl=${newUrl?.take(20)}..., HeadersPresent=${newHeaders != null}")

            if (newUrl == null) {
                Log.e("VideoDebug", "Refresh failed: StreamUrl is null")
                // If refresh fails, return null. The DB is not updated here.
                onResult(null)
            } else {
                 // Keep original duration if nonzero, otherwise use new
                 val finalDuration = if (video.duration == 0L) info.video.duration else video.duration
                 
                 // All other fields are kept from the stored video.
                 val updatedVideo = video.copy(
                     streamUrl = newUrl,
                     headers = newHeaders,
                     sourceUrl = sourceUrl, // Save back the resolved sourceUrl!
                     duration = finalDuration
                 )
                 
                 // Update DB
                 val newId = model.videoDao.insertVideo(updatedVideo)
                 Log.d("VideoDebug", "DB Update Success. New ID=$newId")
                 
                 // We use the returned row ID as new ID
                 val newVideo = updatedVideo.copy(id = newId)
                 // The result carries the row id from insertVideo, which may differ from video.id.
                 onResult(newVideo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("VideoDebug", "Refresh exception: ${e.message}")
            // Return null on exception (including timeout).
            onResult(null)
        }
    }
}
