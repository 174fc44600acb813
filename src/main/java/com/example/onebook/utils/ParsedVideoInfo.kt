package com.example.onebook.utils

import com.example.onebook.data.local.entities.VideoResource

/**
 * Parsed video together with its available subtitles and parts
 */
data class ParsedVideoInfo(
    val video: VideoResource,
    val availableSubtitles: List<SubtitleOption>,
    val parts: List<VideoResource> = emptyList() // For multi-part videos (分P)
)
