/*
 * Prepares thumbnail URLs for image loading by turning protocol-relative and http addresses into
 * https. This applies only when the category or the host substrings mark the image as Bilibili.
 */
package com.example.onebook.utils

import com.example.onebook.data.local.entities.VideoResource

object BilibiliUrlUtils {
    fun normalizeImageUrl(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) return url
        if (url.startsWith("//")) url = "https:$url"
        if (url.startsWith("http://")) url = "https://" + url.removePrefix("http://")
        return url
    }

    fun imageUrlForCoil(video: VideoResource): String = imageUrlForCoil(video.category, video.thumbUrl)

    fun imageUrlForCoil(category: String, thumbUrl: String): String {
        val u = thumbUrl.trim()
        if (u.isEmpty()) return u
        // Any one match is enough; otherwise the trimmed URL is returned as is.
        val looksBilibili = category.equals("Bilibili", ignoreCase = true) ||
            u.contains("hdslb.com", ignoreCase = true) ||
            u.contains("biliimg.com", ignoreCase = true) ||
            u.contains("bilivideo", ignoreCase = true)
        return if (looksBilibili) normalizeImageUrl(u) else u
    }
}
