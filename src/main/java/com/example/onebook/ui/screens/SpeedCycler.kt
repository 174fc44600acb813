package com.example.onebook.ui.screens

// Steps the playback speed up by 0.25, wrapping back to 0.5 from 2.0.
internal class SpeedCycler(
    private val playbackSpeed: Float,
    private val onSpeedChange: (Float) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Any speed at or above 2.0 wraps to 0.5; 1.75 becomes 2.0.
        val newSpeed = if (playbackSpeed >= 2.0f) 0.5f else playbackSpeed + 0.25f
        onSpeedChange(newSpeed)
    }
}
