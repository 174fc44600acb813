package com.example.onebook.utils

import com.example.onebook.data.local.entities.VideoResource

/**
 * Parsed video together with its available subtitles and parts
 */
data class ParsedVideoInfo(
    val video: VideoResource,
    val availableSubtitles: List<SubtitleOption>,
    val parts: List<VideoResource> = emptyList() // For multi-part videos (分P)
) {
    /** A part to import: its page URL and title. */
    data class VideoPart(val url: String, val title: String)

    /** Stream URL of the parsed (selected) video. */
    val videoUrl: String? get() = video.streamUrl

    /** Page URL of the parsed (selected) video; the part with this URL is the one videoUrl plays. */
    val originalUrl: String? get() = video.sourceUrl

    /** The parts, or the video itself when it has none. */
    val videoParts: List<VideoPart>
        get() = parts.ifEmpty { listOf(video) }.mapNotNull { p -> p.sourceUrl?.let { VideoPart(it, p.title) } }
}
