/*
 * Logs how many videos each emission of the all-videos list holds, under the VideoViewModel tag.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log
import com.example.onebook.data.local.entities.VideoResource

internal class VideosEmissionLogger {

    suspend operator fun invoke(videos: List<VideoResource>) {
        Log.d("VideoViewModel", "All videos flow emitted: ${videos.size} videos")
    }
}
