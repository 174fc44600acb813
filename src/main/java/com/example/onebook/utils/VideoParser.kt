package com.example.onebook.utils

import android.content.Context
import android.util.Log
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.data.local.entities.VideoResource
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Video Parser - Video stream parsing using yt-dlp and Bilibili API
 *
 * FEATURES:
 * - Bilibili video parsing
 * - YouTube video parsing
 * - Direct download with progress
 */
@Singleton
class VideoParser @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * One client is shared by redirects, RSS, Bilibili JSON and subtitle downloads. callTimeout
     * caps each whole call, redirects included, at 60 s.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Clean and extract the first valid URL from user input.
     * Also resolves short links (b23.tv) to full URLs.
     */
    private suspend fun cleanAndResolveUrl(input: String): String {
        // Use a comprehensive regex to find URLs in messy text
        // Matches http/https followed by URL characters
        val urlPattern = Pattern.compile("(https?://[a-zA-Z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+)")
        val matcher = urlPattern.matcher(input)
        
        var extractedUrl = if (matcher.find()) {
            matcher.group(1) ?: input
        } else {
            input
        }

        // Trim trailing non-URL characters that might have been captured
        // e.g., if text was "See https://... ]" or "Check https://...?"
        val trailingChars = charArrayOf('.', ',', ';', '?', '!', ']', ')', '}', '>', '"', '\'')
        while (extractedUrl.isNotEmpty() && extractedUrl.last() in trailingChars) {
            extractedUrl = extractedUrl.dropLast(1)
        }
        
        // Resolve Bilibili short links
        if (extractedUrl.contains("b23.tv")) {
            // Short links must be resolved before the host normalisation and query stripping
            // below, so the expanded URL gets the same treatment as a pasted full link.
            extractedUrl = resolveRedirect(extractedUrl)
        }
        
        // Normalize Bilibili URLs to www
        if (extractedUrl.contains("m.bilibili.com")) {
            extractedUrl = extractedUrl.replace("m.bilibili.com", "www.bilibili.com")
        }
        
        if (extractedUrl.contains("bilibili.com/video/")) {
             // Keep only id parts if possible
             // Example: https://m.bilibili.com/video/BV1xx?t=1 -> https://www.bilibili.com/video/BV1xx
             // Example: https://www.bilibili.com/video/BV1xx/?p=2&t=5&vd_source=... -> https://www.bilibili.com/video/BV1xx?p=2
             
             val queryIndex = extractedUrl.indexOf('?')
             if (queryIndex != -1) {
                 // Strip query params for cleaner Bilibili URLs to avoid param interference
                 // But allow 'p' param for multi-part videos
                 var baseUrl = extractedUrl.substring(0, queryIndex)
                 // "…/BV1xx/?p=2" gives base "…/BV1xx" before p is re-appended.
                 if (baseUrl.endsWith("/")) {
                     baseUrl = baseUrl.substring(0, baseUrl.length - 1)
                 }
                 
                 // Try to extract 'p' param
                 val pMatch = Pattern.compile("[?&]p=(\\d+)").matcher(extractedUrl)
                 // p=1 is dropped so the cleaned URL matches the page-1 sourceUrl built in
                 // parseBilibiliVideoWithParts, which uses the bare base URL.
                 if (pMatch.find()) {
                     val pVal = pMatch.group(1)
                     // Only append if p is not 1 (p=1 is default, implied)
                     if (pVal != "1") { 
                         extractedUrl = "$baseUrl?p=$pVal"
                     } else {
                         extractedUrl = baseUrl
                     }
                 } else {
                     extractedUrl = baseUrl
                 }
             } else {
                 // Ensure no trailing slash if no query
                 if (extractedUrl.endsWith("/")) {
                     extractedUrl = extractedUrl.dropLast(1)
                 }
             }
        }
        
        return extractedUrl
    }

    fun init() {
        // Initialization happens lazily in getVideoDetails and searchChannels
    }
    
    private suspend fun resolveRedirect(url: String): String {
        return try {
             val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
                .build()
                
             // This is a blocking call, so callers run it on an IO dispatcher. The final URL after
             // redirects is returned whatever the status code.
             client.newCall(request).execute().use { response ->
                 // OkHttp follows redirects by default
                 response.request.url.toString()
             }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            url // Fallback to original
        }
    }

    /**
     * Download video to a file using yt-dlp
     */
    suspend fun downloadVideo(url: String, outputFile: File): Flow<Float> = callbackFlow {
        withContext(Dispatchers.IO) {
            try {
                val request = YoutubeDLRequest(url)
                request.addOption("-o", outputFile.absolutePath)
                YoutubeDL.getInstance().execute(request, null) { progress, _, _ ->
                    this@callbackFlow.trySend(progress)
                }
                this@callbackFlow.close()
            } catch (e: Exception) {
                this@callbackFlow.close(e)
            }
        }
        // callbackFlow requires awaitClose. The IO block above has already closed the channel by
        // this point, so this returns at once.
        awaitClose {
            // Nothing to clean up
        }
    }

    // =========================================================================
    // Parsing - Unified Interface
    // =========================================================================

    /**
     * Parse video from URL (supports Bilibili and YouTube)
     * @return ParsedVideoInfo with the video, its subtitle options and (for Bilibili) its parts
     */
    suspend fun getVideoDetails(rawUrl: String): ParsedVideoInfo {
        return withContext(Dispatchers.IO) {
             // Ensure yt-dlp is initialized before any parsing attempt
            try {
                // Init runs on every call. Its failure is only logged, and a real init problem
                // shows up later when execute fails.
                YoutubeDL.getInstance().init(context)
                FFmpeg.getInstance().init(context)
            } catch (e: Exception) {
                Log.w("VideoParser", "Lazy init failed (might be already initialized or fatal)", e)
            }

            val url = cleanAndResolveUrl(rawUrl)
            
            // Routing is by substring after cleanup. A b23.tv link whose redirect failed keeps its
            // short host and goes to yt-dlp.
            if (url.contains("bilibili.com")) {
                parseBilibiliVideoWithParts(url)
            } else {
                // Only one update and one retry are attempted. The catch wraps both the update and
                // the retry, so a retry that fails after a successful update also surfaces as
                // "Update also failed".
                try {
                    fetchYoutubeInfo(url)
                } catch (e: Exception) {
                    val msg = e.message ?: ""
                    // Only update yt-dlp on 403 / HTTP errors
                    if (msg.contains("403") || msg.contains("Forbidden") || msg.contains("HTTP Error")) {
                         try {
                             Log.d("VideoParser", "Encountered 403, attempting to update yt-dlp...")
                             YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
                             Log.d("VideoParser", "Update successful, retrying...")
                             // Retry once after update
                             fetchYoutubeInfo(url)
                         } catch (updateEx: Exception) {
                             Log.e("VideoParser", "Update failed", updateEx)
                             throw IOException(
                                 "Parsing failed (Update also failed: ${updateEx.message}). Original: $msg",
                                 e
                             )
                         }
                    } else {
                        // Other errors are rethrown as-is
                        throw e
                    }
                }
            }
        }
    }

    private fun fetchYoutubeInfo(url: String): ParsedVideoInfo {
        Log.d("VideoDebug", "fetchYoutubeInfo: Starting parse for $url")
        val request = YoutubeDLRequest(url)
        request.addOption("--dump-single-json")
        request.addOption("--no-playlist")
        request.addOption("--socket-timeout", "15") // 15s socket timeout
        request.addOption("--retries", "3")
        request.addOption("--no-cache-dir")
        // This picks a single-file format, so the top-level "url" read below is one playable
        // stream.
        request.addOption("-f", "best[ext=mp4]/best")
        // Use android client
        request.addOption("--extractor-args", "youtube:player_client=android")
        
        // Match User-Agent to the player client (Android)
        val androidUserAgent = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
        request.addOption("--user-agent", androidUserAgent)
        
        val response = YoutubeDL.getInstance().execute(request)
        Log.d("VideoDebug", "fetchYoutubeInfo: yt-dlp execution complete")
        
        // stdout must be exactly the JSON document. Non-JSON output throws JSONException, whose
        // message rarely matches the 403 check, so it is rethrown unchanged.
        val json = JSONObject(response.out)
        Log.d("VideoDebug", "fetchYoutubeInfo: JSON parsed. Title=${json.optString("title")}")
        
        // Subtitles parsing (Manual + Auto)
        val subtitles = mutableListOf<SubtitleOption>()
        // An error part-way through keeps the options already added. Manual subtitles always come
        // before automatic ones.
        try {
            // 1. Check Manual Subtitles
            val subtitlesJson = json.optJSONObject("subtitles")
            if (subtitlesJson != null) {
                val langs = subtitlesJson.keys()
                while (langs.hasNext()) {
                    val lang = langs.next()
                    val formatsArray = subtitlesJson.optJSONArray(lang)
                    if (formatsArray != null) {
                        // Iterate all formats to find 'vtt' or 'srt'
                        for (i in 0 until formatsArray.length()) {
                            val format = formatsArray.getJSONObject(i)
                            // A missing "ext" counts as vtt. One language can yield both a vtt and
                            // an srt option with the same languageCode.
                            val ext = format.optString("ext", "vtt")
                            
                            // Filter: Only allow vtt or srt
                            if (ext == "vtt" || ext == "srt") {
                                subtitles.add(SubtitleOption(
                                    languageName = lang,
                                    languageCode = lang,
                                    extension = ext, // Store actual extension
                                    url = format.optString("url", ""),
                                    isAutoGenerated = false
                                ))
                            }
                        }
                    }
                }
            }

            // 2. Check Automatic Captions
            val autoCaptionsJson = json.optJSONObject("automatic_captions")
            if (autoCaptionsJson != null) {
                val langs = autoCaptionsJson.keys()
                while (langs.hasNext()) {
                    val lang = langs.next()
                    val formatsArray = autoCaptionsJson.optJSONArray(lang)
                    if (formatsArray != null) {
                        // Iterate all formats to find 'vtt' or 'srt'
                        for (i in 0 until formatsArray.length()) {
                            val format = formatsArray.getJSONObject(i)
                            val ext = format.optString("ext", "vtt")
                            
                            // Filter: Only allow vtt or srt
                            if (ext == "vtt" || ext == "srt") {
                                subtitles.add(SubtitleOption(
                                    languageName = "$lang (Auto)", // Mark as auto
                                    languageCode = lang,
                                    extension = ext,
                                    url = format.optString("url", ""),
                                    isAutoGenerated = true
                                ))
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("VideoParser", "Error parsing subtitles", e)
        }

        // An absent stream URL is stored as "", not null.
        val streamUrl = json.optString("url", "")
        val title = json.optString("title", "Unknown Title")
        
        val thumb = json.optString("thumbnail", "")
        // optLong truncates fractional seconds: 212.7 becomes 212, stored as 212000 ms. A missing
        // duration gives 0.
        val durationSec = json.optLong("duration", 0L)
        val durationMs = durationSec * 1000L
        val tagsArray = json.optJSONArray("tags")
        // JSONArray.join quotes each string element, so tags ["a","b"] become "\"a\",\"b\""
        // (quotes included) in category, not a bare "a,b".
        val tagsStr = tagsArray?.join(",") ?: ""
        
        // Extract Headers for playback
        val httpHeadersJson = json.optJSONObject("http_headers")
        val headersMap = mutableMapOf<String, String>()
        if (httpHeadersJson != null) {
            val keys = httpHeadersJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                headersMap[key] = httpHeadersJson.getString(key)
            }
        }
        
        // Ensure User-Agent is present
        if (!headersMap.containsKey("User-Agent")) {
             // The same mobile User-Agent sent to yt-dlp is stored, so playback requests match it.
             headersMap["User-Agent"] = androidUserAgent
             Log.w("VideoDebug", "No User-Agent in yt-dlp output, using fallback (Mobile): $androidUserAgent")
        } else {
             val captured = headersMap["User-Agent"]
             Log.d("VideoDebug", "Using yt-dlp User-Agent: $captured")
        }

        // Serialize headers to JSON string for storage
        val headersJsonStr = if (headersMap.isNotEmpty()) JSONObject(headersMap).toString() else null

        val video = VideoResource(
            title = title,
            duration = durationMs,
            thumbUrl = thumb,
            streamUrl = streamUrl,
            category = tagsStr, // Store tags in category for now
            sourceUrl = url,
            headers = headersJsonStr
        )
        return ParsedVideoInfo(video, subtitles)
    }

    /**
     * Parse Bilibili video including all parts (pages)
     * Returns a ParsedVideoInfo object containing:
     * - selected: The VideoResource for the specific part in the URL (or P1 if not specified)
     * - parts: List of all VideoResources for all parts
     */
    private suspend fun parseBilibiliVideoWithParts(url: String): ParsedVideoInfo {
        // This makes one view request here, plus a second view request and a playurl request
        // inside parseBilibiliVideo for the selected part.
        val bvid = extractBvid(url) ?: throw IOException("Could not extract BVID from $url")
        val targetPIndex = extractBilibiliPageIndex(url)
        
        // 1. Get Video Details (includes Pages)
        val apiUrl = "https://api.bilibili.com/x/web-interface/view?bvid=$bvid"
        val viewJson = fetchJson(apiUrl)
        
        if (viewJson.getInt("code") != 0) {
            throw IOException("Bilibili API error: ${viewJson.optString("message")}")
        }
        
        val data = viewJson.getJSONObject("data")
        val mainTitle = data.getString("title")
        val pic = data.optString("pic", "")
        val mainDuration = data.getLong("duration") * 1000
        
        // 2. Parse Pages
        val pagesArray = data.optJSONArray("pages")
        val parts = mutableListOf<VideoResource>()
        
        // Part URLs mirror the cleaned form: page 1 is the bare URL, others are "?p=N".
        val baseUrl = url.substringBefore('?')
        
        if (pagesArray != null && pagesArray.length() > 0) {
            for (i in 0 until pagesArray.length()) {
                // pageIndex follows array position, so a skipped null entry does not renumber
                // later pages' ?p= links.
                val pageObj = pagesArray.optJSONObject(i) ?: continue

                val pageIndex = i + 1  // 1-based
                val pageTitle = pageObj.optString("part").ifBlank { null }
                val pageDurationSec = pageObj.optLong("duration", -1L)
                // Unknown or non-positive durations become 0. Only the selected part later falls
                // back to the whole-video duration.
                val pageDurationMs = if (pageDurationSec > 0) pageDurationSec * 1000L else 0L
                val pageUrl = if (pageIndex == 1) baseUrl else "$baseUrl?p=$pageIndex"
                
                // Create a VideoResource for this part
                // Note: we don't have streamUrl/cid yet, we'll fetch it when 'selected' is finalized
                val partTitle = if (pageTitle != null && pageTitle != mainTitle) {
                    "$mainTitle - $pageTitle"
                } else {
                    mainTitle
                }
                
                val rawPartThumb = pageObj.optString("first_frame").ifBlank { null } ?: pic
                val partThumb = BilibiliUrlUtils.normalizeImageUrl(rawPartThumb)
                
                parts.add(VideoResource(
                    title = partTitle,
                    duration = pageDurationMs,
                    thumbUrl = partThumb,
                    streamUrl = null, // Need to fetch on download/play
                    category = "Bilibili",
                    sourceUrl = pageUrl
                ))
            }
        }
        
        // 3. Determine Selected
        // The requested part (by p index) if there are parts, otherwise the whole video parsed directly.
        val selected = if (parts.isNotEmpty()) {
             // The index is clamped: p=7 with 3 parts selects part 3, and that part's sourceUrl is
             // what gets resolved.
             val index = (targetPIndex - 1).coerceIn(0, parts.lastIndex)
             parts[index] // Metadata only, no streamUrl yet
        } else {
             parseBilibiliVideo(url)
        }
        
        // Resolve the stream URL of the selected part
        val resolvedSelected = if (selected.streamUrl.isNullOrBlank() && selected.sourceUrl != null) {
            parseBilibiliVideo(selected.sourceUrl) 
        } else {
            selected
        }
        
        // Fall back to the main video duration if the part duration is unknown
        val finalSelected = if (resolvedSelected.duration == 0L) {
             resolvedSelected.copy(duration = mainDuration)
        } else {
             resolvedSelected
        }
        
        // Bilibili results never carry subtitle options, and every entry in parts has a null
        // streamUrl.
        return ParsedVideoInfo(finalSelected, emptyList(), parts)
    }

    // =========================================================================
    // Channel Search
    // =========================================================================

    suspend fun searchChannels(query: String): List<Channel> {
        // Failures end as an empty list, not an exception, so callers cannot tell "no results"
        // from an error.
        return withContext(Dispatchers.IO) {
            // Ensure yt-dlp is initialized
             try {
                YoutubeDL.getInstance().init(context)
            } catch (e: Exception) { }

            if (query.contains("youtube.com/") || query.contains("youtu.be/")) {
                // Direct Channel URL
                try {
                     val channel = getChannelDetails(query)
                     listOf(channel)
                } catch (e: Exception) {
                    Log.e("VideoParser", "Direct channel fetch failed", e)
                    emptyList()
                }
            } else {
                // Keyword Search
                try {
                    performSearch(query)
                } catch (e: Exception) {
                    val msg = e.message ?: ""
                    // Update yt-dlp on 403 / HTTP errors and timeouts, then retry once
                    if (msg.contains("403") || msg.contains("Forbidden") || msg.contains("HTTP Error") || msg.contains("timed out")) {
                        try {
                            Log.d("VideoParser", "Search failed ($msg), attempting to update yt-dlp...")
                            YoutubeDL.getInstance().updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
                            Log.d("VideoParser", "Update successful, retrying search...")
                            performSearch(query)
                        } catch (updateEx: Exception) {
                             Log.e("VideoParser", "Update failed", updateEx)
                             emptyList()
                        }
                    } else {
                        e.printStackTrace()
                        emptyList()
                    }
                }
            }
        }
    }
    
    private suspend fun getChannelDetails(url: String): Channel {
        val request = YoutubeDLRequest(url)
        request.addOption("--dump-single-json")
        request.addOption("--flat-playlist")
        request.addOption("--socket-timeout", "15")
        request.addOption("--retries", "3")
        
        val response = YoutubeDL.getInstance().execute(request)
        val json = JSONObject(response.out)
        
        val title = json.optString("uploader", json.optString("title", "Unknown Channel"))
        val description = json.optString("description", "")
        val thumbnails = json.optJSONArray("thumbnails")
        var thumbUrl = ""
        
        if (thumbnails != null && thumbnails.length() > 0) {
             // This takes the last entry of the thumbnails array.
             val thumbObj = thumbnails.getJSONObject(thumbnails.length() - 1)
             thumbUrl = thumbObj.optString("url")
        }
        
        // Canonical channel page URL, falling back to the given URL
        val canonicalUrl = json.optString("webpage_url", url)
        
        // Attempt to get RSS feed URL if channel_id is available
        // Try "channel_id" first, fall back to "id" if it looks like a channel ID (UC...)
        val channelId = json.optString("channel_id", "")
        // A channel id starting with "UC" becomes an RSS feed URL. getChannelFeed routes URLs
        // containing "feeds/videos.xml" to parseRssXml and everything else to yt-dlp.
        val finalChannelUrl = if (channelId.isNotEmpty() && channelId.startsWith("UC")) {
            "https://www.youtube.com/feeds/videos.xml?channel_id=$channelId"
        } else {
             val id = json.optString("id", "")
             if (id.startsWith("UC")) {
                 "https://www.youtube.com/feeds/videos.xml?channel_id=$id"
             } else {
                 canonicalUrl
             }
        }
        
        // Extract subscriber count text if available
        val subCountText = json.optString("subscriber_count_text", "") 
        
        // lastUpdated carries the subscriber count text here.
        return Channel(
            title = title,
            platform = "YouTube",
            url = finalChannelUrl,
            thumbnailUrl = thumbUrl,
            description = description,
            lastUpdated = subCountText
        )
    }
    
    // Search helper with debug logging
    private fun performSearch(query: String): List<Channel> {
        Log.d("VideoParser", "performSearch: Starting search for query='$query'")
        // Form encoding turns spaces into '+': "lo fi" becomes "lo+fi".
        val encodedQuery = URLEncoder.encode(query, "UTF-8")
        val searchUrl = "https://www.youtube.com/results?search_query=$encodedQuery&sp=EgIQAg%3D%3D" // Filter for Channels
        
        val request = YoutubeDLRequest(searchUrl)
        request.addOption("--dump-single-json")
        request.addOption("--flat-playlist")
        request.addOption("--socket-timeout", "15")
        request.addOption("--retries", "3")
        
        Log.d("VideoParser", "performSearch: Executing yt-dlp request for $searchUrl")
        val response = YoutubeDL.getInstance().execute(request)
        Log.d("VideoParser", "performSearch: yt-dlp execution complete. Output length: ${response.out.length}")
        
        val json = JSONObject(response.out)
        val entries = json.optJSONArray("entries")
        Log.d("VideoParser", "performSearch: Entries found: ${entries?.length() ?: 0}")
        
        val list = mutableListOf<Channel>()
        if (entries != null) {
            for (i in 0 until entries.length()) {
                val entry = entries.getJSONObject(i)
                val title = entry.optString("title", "Unknown")
                val chUrl = entry.optString("url")
                val channelId = entry.optString("channel_id", entry.optString("id"))
                val feedUrl = if (channelId.startsWith("UC")) "https://www.youtube.com/feeds/videos.xml?channel_id=$channelId" else chUrl
                
                val thumbnails = entry.optJSONArray("thumbnails")
                var thumbUrl = ""
                if (thumbnails != null && thumbnails.length() > 0) {
                    val thumbObj = thumbnails.getJSONObject(thumbnails.length() - 1)
                    thumbUrl = thumbObj.optString("url")
                } else {
                    // Fallback to single thumbnail string which might be present in some results
                    thumbUrl = entry.optString("thumbnail", "") 
                }
                
                // Fix protocol-relative URLs (common in YouTube scrape data)
                if (thumbUrl.startsWith("//")) {
                    thumbUrl = "https:$thumbUrl"
                }
                
                Log.d("VideoParser", "Found channel: $title, thumbUrl: $thumbUrl")

                val description = entry.optString("description", "")
                val subCountText = entry.optString("subscriber_count_text", "")
                
                // An entry without a url is dropped even when a feed URL could be built from its
                // channel id.
                if (chUrl.isNotEmpty()) {
                    list.add(Channel(
                        title = title,
                        platform = "YouTube",
                        url = feedUrl, 
                        thumbnailUrl = thumbUrl,
                        description = description,
                        lastUpdated = subCountText 
                    ))
                }
            }
        }
        return list
    }

    // =========================================================================
    // Channel Feed (RSS from URL)
    // =========================================================================

    suspend fun getChannelFeed(feedUrl: String, offset: Int = 0, limit: Int = 20): List<VideoResource> {
        return withContext(Dispatchers.IO) {
            // RSS feeds are parsed directly and paged here; other URLs go through yt-dlp
            if (feedUrl.contains("feeds/videos.xml")) {
                parseRssXml(feedUrl).drop(offset).take(limit)
            } else {
                performGetChannelFeed(feedUrl, offset, limit)
            }
        }
    }

    private suspend fun parseRssXml(url: String): List<VideoResource> {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
            .build()

        
        val xmlContent = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Failed to fetch RSS XML: ${response.code}")
            response.body?.string() ?: ""
        }
        
        val videos = mutableListOf<VideoResource>()
        val factory = XmlPullParserFactory.newInstance()
        // Namespace awareness is required so xpp.namespace holds the URI that tells yt:videoId and
        // media:thumbnail apart from same-named tags.
        factory.isNamespaceAware = true
        val xpp = factory.newPullParser()
        xpp.setInput(StringReader(xmlContent))
        
        var eventType = xpp.eventType
        var currentTitle: String = ""
        var currentVideoId: String = ""
        var currentThumbnail: String = ""
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val tagName = xpp.name
                    when (tagName) {
                        "entry" -> {
                            // State is reset at each entry start. This also discards the
                            // feed-level title read before the first entry.
                            currentTitle = ""
                            currentVideoId = ""
                            currentThumbnail = ""
                        }
                        "videoId" -> { // yt namespace
                            if (xpp.namespace.contains("youtube")) currentVideoId = xpp.nextText()
                        }
                        "title" -> {
                            // Only the first title inside an entry is kept, so later nested titles
                            // do not overwrite it.
                            if (currentTitle.isEmpty()) currentTitle = xpp.nextText()
                        }
                        "published" -> {
                           // Publish date is skipped
                           xpp.nextText() 
                        }
                        "thumbnail" -> { // media namespace (http://search.yahoo.com/mrss/)
                            if (xpp.namespace.contains("mrss")) {
                                currentThumbnail = xpp.getAttributeValue(null, "url")
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    // Entries without a videoId are dropped.
                    if (xpp.name == "entry" && currentVideoId.isNotEmpty()) {
                        videos.add(VideoResource(
                            title = currentTitle,
                            duration = 0, // Unknown
                            thumbUrl = currentThumbnail,
                            streamUrl = null, 
                            category = "",
                            sourceUrl = "https://www.youtube.com/watch?v=$currentVideoId"
                        ))
                    }
                }
            }
            // nextText leaves the parser on the element's END_TAG, so this advance continues past
            // it.
            eventType = xpp.next()
        }
        return videos
    }

    private fun performGetChannelFeed(feedUrl: String, offset: Int, limit: Int): List<VideoResource> {
        Log.d("VideoParser", "performGetChannelFeed: Requesting feed for URL: $feedUrl, offset: $offset, limit: $limit")
        
        // Prepare request
        val request = YoutubeDLRequest(feedUrl)
        request.addOption("--dump-single-json")
        request.addOption("--flat-playlist")
        request.addOption("--socket-timeout", "15")
        request.addOption("--retries", "3")
        
        // Use playlist range for pagination
        // 'offset' is 0-indexed, 'limit' is count.
        // playlist-start is 1-indexed. So start = offset + 1. end = offset + limit.
        request.addOption("--playlist-start", (offset + 1).toString())
        request.addOption("--playlist-end", (offset + limit).toString())
        
        Log.d("VideoParser", "performGetChannelFeed: Executing yt-dlp...")
        
        // Execute
        val response = YoutubeDL.getInstance().execute(request)
        Log.d("VideoParser", "performGetChannelFeed: Execution complete. Output length: ${response.out?.length ?: 0}")
        
        // Log first 200 chars of output for debug
        if (response.out?.isNotEmpty() == true) {
            val preview = response.out.take(200)
            Log.v("VideoParser", "performGetChannelFeed: Output snippet: $preview...")
        } else {
            Log.w("VideoParser", "performGetChannelFeed: Output is empty!")
        }

        // Parse JSON
        val json = JSONObject(response.out)
        val entries = json.optJSONArray("entries")
        Log.d("VideoParser", "performGetChannelFeed: Entries found: ${entries?.length() ?: 0}")
        
        val videos = mutableListOf<VideoResource>()
        if (entries != null) {
            for (i in 0 until entries.length()) {
                // A malformed entry is logged and skipped, and the rest are still returned.
                try {
                    val entry = entries.getJSONObject(i)
                    // For flat playlist, we assume it's a video.
                    val videoId = entry.optString("id")
                    val videoUrl = "https://www.youtube.com/watch?v=$videoId"
                    
                    // Thumbnails: Try "thumbnail" first, then "thumbnails" array
                    var thumbResult = entry.optString("thumbnail", "")
                    if (thumbResult.isEmpty()) {
                        val thumbnails = entry.optJSONArray("thumbnails")
                        if (thumbnails != null && thumbnails.length() > 0) {
                             val thumbObj = thumbnails.optJSONObject(thumbnails.length() - 1)
                             thumbResult = thumbObj.optString("url", "") // Note: yt-dlp entry 'url' is video url, usually thumb is 'url' inside thumb obj
                        }
                    }
                    
                    // Fix protocol-relative URLs
                    if (thumbResult.startsWith("//")) {
                        thumbResult = "https:$thumbResult"
                    }
                    
                    // Debug first 5 items
                    if (i < 5) Log.v("VideoParser", "Entry $i thumbUrl: $thumbResult")

                    // Use "timestamp" if present, otherwise parse "upload_date" (YYYYMMDD), otherwise 0
                    var timestamp = entry.optLong("timestamp", 0L)
                    // The upload date is parsed in the device's default time zone, since only the
                    // locale is set. The result is midnight local time in Unix seconds, matching
                    // the unit of "timestamp".
                    if (timestamp == 0L) {
                        val uploadDate = entry.optString("upload_date", "") // YYYYMMDD
                        if (uploadDate.length == 8) {
                            try {
                                // Parse YYYYMMDD and create timestamp
                                // Use US locale for stable date parsing
                                val sdf = SimpleDateFormat("yyyyMMdd", Locale.US)
                                val date = sdf.parse(uploadDate)
                                if (date != null) {
                                    timestamp = date.time / 1000 // Convert to seconds
                                }
                            } catch (e: Exception) {
                                // Ignore parsing error, fallback to 0
                            }
                        }
                    }

                    // Store timestamp in JSON string
                    val extraJson = JSONObject().apply {
                        // In this method headers carries {"publishedAt": seconds}, not request
                        // headers as in fetchYoutubeInfo.
                        put("publishedAt", timestamp)
                    }

                    videos.add(VideoResource(
                        title = entry.optString("title", "Unknown"),
                        duration = entry.optLong("duration", 0L) * 1000,
                        thumbUrl = thumbResult,
                        streamUrl = null, // Streaming URL must be fetched on-demand
                        category = "", 
                        sourceUrl = videoUrl,
                        headers = extraJson.toString()
                    ))
                } catch (e: Exception) {
                    Log.e("VideoParser", "Error parsing entry $i", e)
                    continue
                }
            }
        }
        Log.d("VideoParser", "performGetChannelFeed: Parsed ${videos.size} videos")
        return videos
    }

    // =========================================================================
    // Subtitle Downloading
    // =========================================================================

    suspend fun downloadSubtitle(url: String, outputFile: File) {
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(url)
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // The body is held fully in memory. A non-2xx status throws before the file is
                // touched, and a null body writes an empty file.
                outputFile.writeBytes(response.body?.bytes() ?: ByteArray(0))
            }
        }
    }

    // =========================================================================
    // Bilibili Implementation
    // =========================================================================

    /**
     * Parse Bilibili video from URL
     * Returns single VideoResource appropriate for Bilibili philosophy (one URL = one object in DB)
     * But 'streamUrl' will be resolved.
     */
    private suspend fun parseBilibiliVideo(url: String): VideoResource {
        val bvid = extractBvid(url)
            ?: throw IOException("Could not extract BVID from $url")

        val targetPIndex = extractBilibiliPageIndex(url)
        
        // Step 1: Get CID and Metadata
        val apiUrl = "https://api.bilibili.com/x/web-interface/view?bvid=$bvid"
        val viewJson = fetchJson(apiUrl)
        
        if (viewJson.getInt("code") != 0) {
            throw IOException("Bilibili API error: ${viewJson.optString("message")}")
        }
        
        val data = viewJson.getJSONObject("data")
        val baseTitle = data.getString("title")
        val cover = BilibiliUrlUtils.normalizeImageUrl(data.optString("pic", ""))
        var duration = data.getLong("duration") * 1000L
        var cid = data.optLong("cid", 0L)
        var pageTitle: String? = null

        val pages = data.optJSONArray("pages")
        val pIndex = targetPIndex

        if (pages != null && pages.length() > 0) {
            val index = (pIndex - 1).coerceIn(0, pages.length() - 1)
            val pageObj = pages.optJSONObject(index)
            if (pageObj != null) {
                // A page's own cid overrides the top-level cid, which is kept only as the
                // fallback.
                cid = pageObj.optLong("cid", cid)
                pageTitle = pageObj.optString("part").ifBlank { null }
                val pageDurationSec = pageObj.optLong("duration", -1L)
                if (pageDurationSec > 0) duration = pageDurationSec * 1000L
            }
        }

        val title = if (pageTitle != null && pageTitle != baseTitle) {
            "$baseTitle - $pageTitle"
        } else {
            baseTitle
        }
        
        // A cid of 0 would make the playurl request meaningless, so this fails before calling it.
        if (cid == 0L) throw IOException("Could not resolve CID for $url")

        // Step 2: Get Stream URL (DURL)
        val playUrl = "https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&qn=64&fnval=1&fnver=0&fourk=1"
        // fnval=1 -> MP4/FLV (durl) for simple playback
        
        val playJson = fetchJson(playUrl)
        if (playJson.getInt("code") != 0) {
             throw IOException("Bilibili Play URL API error: ${playJson.optString("message")}")
        }
        
        val playData = playJson.getJSONObject("data")
        // A missing or empty durl throws. When there are several segments, only the first
        // segment's URL is returned.
        val durlArray = playData.getJSONArray("durl")
        // Take the first entry (usually only one for durl mode)
        val best = durlArray.getJSONObject(0)
        val streamUrl = best.getString("url")
        
        return VideoResource(
            title = title,
            duration = duration,
            thumbUrl = cover,
            streamUrl = streamUrl,
            category = "Bilibili",
            sourceUrl = url
        )
    }
    
    private fun extractBvid(url: String): String? {
        // This takes the first BV token anywhere in the URL, including in the query string.
        val pattern = Pattern.compile("BV[a-zA-Z0-9]+")
        val matcher = pattern.matcher(url)
        return if (matcher.find()) matcher.group() else null
    }

    private fun extractBilibiliPageIndex(url: String): Int {
        val m = Pattern.compile("[?&]p=(\\d+)").matcher(url)
        // p=0 becomes 1, and a value too large for Int fails toIntOrNull and also becomes 1.
        if (m.find()) return (m.group(1)?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return 1
    }
    
    // =========================================================================
    // Helpers
    // =========================================================================
    
    private suspend fun fetchJson(url: String): JSONObject {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36")
            .build()
            
        try {
            val body = client.newCall(request).execute().use { response ->
                // Any non-2xx status throws. Only cancellation is caught, and it is rethrown, so
                // every other failure propagates to the caller; the response is closed either way.
                if (!response.isSuccessful) throw IOException("Failed to fetch JSON: ${response.code}")
                response.body?.string() ?: throw IOException("Empty body")
            }
            return JSONObject(body)
        } catch (e: CancellationException) {
            throw e
        }
    }
}
