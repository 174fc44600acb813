/*
 * A video-navigation callback that accepts an id and start time and does nothing.
 */
package com.example.onebook.ui.screens

private data object NoOpVideoNavigation : (Long, Long) -> Unit {
    override fun invoke(videoId: Long, startTime: Long): Unit = Unit
}
