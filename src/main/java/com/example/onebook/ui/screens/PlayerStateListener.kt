/*
 * Turns ExoPlayer events into updates to caller-owned Compose state, the foreground service and
 * video tracking. A ready state records the duration and clears the retry counter. Play and pause
 * start or stop the service and tracking together. Network-type errors on a video with no local
 * path trigger a bounded retry: the player is stopped and emptied, a fresh URL is requested, and
 * RefreshAfterErrorCallback receives the result with the shared states. Every other error only
 * shows a snackbar.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.playback.PlaybackPlayerRegistry
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.ui.viewmodel.VideoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerStateListener(
    private val player: ExoPlayer,
    private val durationState: MutableState<Long>,
    private val retryCountState: MutableIntState,
    private val context: Context,
    private val playerViewModel: VideoPlayerViewModel,
    private val isPlayingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val maxRetries: Int,
    private val videoViewModel: VideoViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val currentVideoState: MutableState<VideoResource>,
    private val isRefreshingState: MutableState<Boolean>
) : Player.Listener {
    /**
     * Writes through these delegates are seen by the screen that owns the states, and reads always
     * return the latest value.
     */
    var duration by durationState
    var retryCount by retryCountState
    var isPlaying by isPlayingState
    val currentVideo by currentVideoState
    var isRefreshing by isRefreshingState
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_BUFFERING -> Log.d("VideoFlow", "8. [Player-State] BUFFERING")
            Player.STATE_READY -> {
                Log.d("VideoFlow", "8. [Player-State] READY. Duration=${player.duration}")
                // The duration is only known once the media is prepared.
                duration = player.duration
                // Resetting here makes maxRetries count consecutive failures since the last
                // successful load. For example, with maxRetries 3, a stream that fails twice,
                // loads, then fails again starts over at attempt 1.
                retryCount = 0
            }
            Player.STATE_ENDED -> Log.d("VideoFlow", "8. [Player-State] ENDED")
            else -> {}
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying = playing
        // ExoPlayer reports not playing while buffering as well as when paused, so both states
        // stop the service and tracking.
        if (playing) {
            PlaybackPlayerRegistry.setPlayer(player, "阅读视频")
            PlaybackForegroundService.start(context, PlaybackForegroundService.MediaType.VIDEO, "阅读视频")
            playerViewModel.startVideoTracking()
        } else {
            PlaybackForegroundService.stop(context)
            playerViewModel.stopVideoTracking()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("VideoFlow", "9. [Player-Error] Code=${error.errorCode}, Message=${error.message}, Cause=${error.cause}")
        OneBookDiag.e("VideoPlayer", "ExoPlayer onPlayerError code=${error.errorCode} msg=${error.message}", error)

        val cause = error.cause
        // Only HTTP status failures carry a response code and headers to log.
        if (cause is HttpDataSource.InvalidResponseCodeException) {
            Log.e("VideoFlow", "9.1 [Player-HTTP] Response Code=${cause.responseCode}, Message=${cause.message}")
            // The status line is the entry with a null key.
            cause.headerFields.forEach { header ->
                Log.e("VideoFlow", "    Header: ${header.key} = ${header.value}")
            }
        }

        scope.launch {
            // Source errors on a remote (non-downloaded) video: refresh its URL and retry
            val isSourceError = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                    error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED

            // A downloaded video cannot be helped by a new URL, so it falls through to the generic
            // error snackbar.
            if (isSourceError && currentVideo.localPath == null) {
                // isRefreshing keeps a burst of errors from starting overlapping refreshes. With
                // maxRetries 3, the fourth consecutive failure reaches the max-retries branch
                // instead.
                if (!isRefreshing && retryCount < maxRetries) {
                    isRefreshing = true
                    retryCount++
                    Log.w("VideoFlow", "9.2 [Player-Retry] Attempting retry $retryCount/$maxRetries")

                    // The nested launch keeps the suspended snackbar from delaying the stop and
                    // the URL refresh.
                    scope.launch {
                        showRetryingSnackbar(snackbarHostState, maxRetries, retryCountState)
                    }

                    // Stopping and clearing drops the failing source before a new URL is fetched.
                    player.stop()
                    player.clearMediaItems()

                    videoViewModel.refreshVideoUrl(currentVideo) { result ->
                        RefreshAfterErrorCallback(scope, isRefreshingState, currentVideoState, snackbarHostState)(result)
                    }
                } else if (!isRefreshing) {
                    // Reached only when no refresh is in flight. Errors that arrive during a
                    // refresh produce no message at all.
                    Log.e("VideoFlow", "9.4 [Player-Retry] Max retries reached.")
                    scope.launch {
                        showPlaybackFailedSnackbar(snackbarHostState, maxRetries)
                    }
                }
            } else {
                snackbarHostState.showSnackbar("Playback error: ${error.message}")
            }
        }
    }
}
