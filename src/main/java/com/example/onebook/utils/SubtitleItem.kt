/*
 * Holds one subtitle entry: start and end times, text, optional translation.
 */
package com.example.onebook.utils

data class SubtitleItem(
    val id: Int,
    val startTime: Long, // 毫秒
    val endTime: Long,
    val text: String,
    val translation: String? = null
)
