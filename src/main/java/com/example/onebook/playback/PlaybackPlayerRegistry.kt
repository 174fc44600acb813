/*
 * Holds one ExoPlayer and its title, shared between the code that owns the player and the playback
 * service. Volatile fields make updates visible across threads.
 */
package com.example.onebook.playback

import androidx.media3.exoplayer.ExoPlayer

object PlaybackPlayerRegistry {
    @Volatile
    var player: ExoPlayer? = null
        private set

    @Volatile
    var mediaTitle: String = "OneBook"
        private set

    /**
     * A blank title falls back to "OneBook", the same value clear restores.
     */
    fun setPlayer(exoPlayer: ExoPlayer?, title: String) {
        player = exoPlayer
        mediaTitle = title.ifBlank { "OneBook" }
    }

    fun clear() {
        player = null
        mediaTitle = "OneBook"
    }

    /**
     * With no player registered, toggle and pause do nothing.
     */
    fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    fun pause() {
        player?.pause()
    }
}
