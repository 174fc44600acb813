/*
 * Checks that PlaybackForegroundService's notification actions control the player held in
 * PlaybackPlayerRegistry. The test registers an ExoPlayer under a title and starts the service
 * with ACTION_START and a title extra. It then sends the intents behind the foreground
 * notification's actions back into onStartCommand. Robolectric shadows report the last foreground
 * notification and whether the service left the foreground and stopped itself.
 */
package com.example.onebook.playback

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.media3.exoplayer.ExoPlayer
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackForegroundServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun clearRegistry() {
        // The registry outlives a single test, so its player is released and cleared here to keep
        // it out of the next test.
        PlaybackPlayerRegistry.player?.release()
        PlaybackPlayerRegistry.clear()
    }

    @Test
    fun notificationActionsDriveTheRegisteredPlayer() {
        val player = ExoPlayer.Builder(context).build()
        PlaybackPlayerRegistry.setPlayer(player, "阅读音频")
        val start = Intent(context, PlaybackForegroundService::class.java)
            .setAction(PlaybackForegroundService.ACTION_START)
            .putExtra(PlaybackForegroundService.EXTRA_TITLE, "Chapter 1")
        // create() then startCommand(0, 1) runs the start path with flags 0 and start id 1; the
        // later calls use ids 2 and 3.
        val service = Robolectric.buildService(PlaybackForegroundService::class.java, start).create().startCommand(0, 1).get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Chapter 1", notification.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent recovers the Intent inside each action's PendingIntent; the first two
        // actions are taken as toggle and stop, in that order.
        val (toggle, stop) = notification.actions.map { shadowOf(it.actionIntent).savedIntent }

        // toggle plays the handed-over player and reposts under the registry's title
        service.onStartCommand(toggle, 0, 2)
        assertTrue(player.playWhenReady)
        assertEquals("阅读音频", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        service.onStartCommand(stop, 0, 3)
        assertFalse(player.playWhenReady)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
