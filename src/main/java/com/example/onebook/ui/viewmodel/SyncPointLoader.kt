/*
 * Stores a chapter's sync points and loads the audio file named by the first point into the
 * player, updating the audio-availability flag.
 */
package com.example.onebook.ui.viewmodel

import android.net.Uri
import android.util.Log

import androidx.media3.common.MediaItem

import com.example.onebook.utils.SyncPoint

import java.io.File

internal fun ReaderViewModel.applySyncPoints(points: List<SyncPoint>) {
    if (points.isNotEmpty()) {
        currentSyncPoints = points
        val firstPoint = points.first()
        // Only the first point's audio path is read; later points' paths are never checked.
        val audioPath = firstPoint.audioPath
        
        val audioFile = File(audioPath)
        if (audioFile.exists()) {
            Log.d(TAG, "loadAudioForChapter: Loading audio file ${audioFile.absolutePath}")
            val mediaItem = MediaItem.fromUri(Uri.fromFile(audioFile))
            exoPlayer?.setMediaItem(mediaItem)
            exoPlayer?.prepare()
            _isAudioAvailable.value = true
            
            // Called after prepare so a pending seek applies to the newly loaded item.
            checkAndSeekToPendingPosition()
        } else {
            Log.e(TAG, "loadAudioForChapter: Audio file not found: $audioPath")
            _isAudioAvailable.value = false
        }
    } else {
        _isAudioAvailable.value = false
        currentSyncPoints = emptyList()
    }
}
