package com.example.onebook.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 字幕元数据实体
 * 用于持久化用户对特定字幕行的操作状态（如：收藏、录音路径、翻译等）
 */
@Entity(tableName = "subtitle_metadata")
data class SubtitleMetadata(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val videoId: Long,
    val startTime: Long, // 字幕开始时间
    val isCollected: Boolean = false,
    val recordingPath: String? = null,
    val translation: String? = null,
    val lastModified: Long = System.currentTimeMillis()
)
