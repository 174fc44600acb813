/*
 * Runs a started service that keeps media playback in the foreground with an ongoing notification
 * offering pause/resume and stop buttons. Callers use the companion start, toggle and stop
 * helpers. Each command reaches onStartCommand, which acts on the shared player in
 * PlaybackPlayerRegistry and then, except for stop, rebuilds the notification and re-posts it with
 * startForeground under the same id. Playback state and the fallback title come from the registry,
 * and the notification's buttons send ACTION_TOGGLE and ACTION_STOP back to this service.
 */
package com.example.onebook.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.example.onebook.R
import com.example.onebook.diagnostic.OneBookDiag

class PlaybackForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "onebook_playback"
        private const val NOTIFICATION_ID = 42

        const val ACTION_START = "onebook.action.START_PLAYBACK"
        const val ACTION_TOGGLE = "onebook.action.TOGGLE_PLAYBACK"
        const val ACTION_STOP = "onebook.action.STOP_PLAYBACK"

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_MEDIA_TYPE = "extra_media_type"

        /**
         * From API 26 the service is started with startForegroundService, which obliges it to call
         * startForeground soon; onStartCommand does this for ACTION_START. Failures are logged and
         * rethrown to the caller.
         */
        fun start(context: Context, mediaType: MediaType, title: String) {
            val appCtx = context.applicationContext
            val intent = Intent(appCtx, PlaybackForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_MEDIA_TYPE, mediaType.name)
                putExtra(EXTRA_TITLE, title)
            }
            OneBookDiag.i(
                "PlaybackFGS",
                "startForegroundService requested type=$mediaType title=${title.take(40)} sdk=${Build.VERSION.SDK_INT}",
            )
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appCtx.startForegroundService(intent)
                } else {
                    appCtx.startService(intent)
                }
            } catch (e: Exception) {
                OneBookDiag.e("PlaybackFGS", "startForegroundService() threw (permission/type?)", e)
                throw e
            }
        }

        /**
         * Sent as a plain startService command that carries no title or media type. The refreshed
         * notification therefore uses the registry title and the audio wording.
         */
        fun toggle(context: Context) {
            val appCtx = context.applicationContext
            OneBookDiag.d("PlaybackFGS", "toggle")
            val intent = Intent(appCtx, PlaybackForegroundService::class.java).apply {
                action = ACTION_TOGGLE
            }
            appCtx.startService(intent)
        }

        /**
         * stopService ends the service without passing through onStartCommand, so unlike
         * ACTION_STOP this path does not pause the player.
         */
        fun stop(context: Context) {
            val appCtx = context.applicationContext
            OneBookDiag.d("PlaybackFGS", "stopService")
            appCtx.stopService(Intent(appCtx, PlaybackForegroundService::class.java))
        }
    }

    enum class MediaType {
        AUDIO,
        VIDEO,
    }

    override fun onCreate() {
        super.onCreate()
        OneBookDiag.d("PlaybackFGS", "onCreate")
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, which the system passes when restarting a sticky service, falls through
        // to only refreshing the notification.
        val action = intent?.action
        OneBookDiag.i(
            "PlaybackFGS",
            "onStartCommand action=$action flags=$flags startId=$startId sdk=${Build.VERSION.SDK_INT}",
        )
        when (action) {
            ACTION_TOGGLE -> {
                PlaybackPlayerRegistry.togglePlayPause()
            }
            ACTION_STOP -> {
                PlaybackPlayerRegistry.pause()
                // Stop pauses the player, removes the notification and ends the service, returning
                // before any notification is rebuilt.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                // 仅维持前台
            }
        }

        // Example: a toggle from the notification has no title extra, so orEmpty gives "" and the
        // title becomes the registry's mediaTitle.
        val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank {
            PlaybackPlayerRegistry.mediaTitle
        }
        val mediaTypeRaw = intent?.getStringExtra(EXTRA_MEDIA_TYPE)
        // Only an explicit VIDEO extra counts as video. The notification's toggle intent carries
        // the media type on, so a toggled video still gets the video text.
        val isVideo = mediaTypeRaw?.equals(MediaType.VIDEO.name, ignoreCase = true) == true

        val player = PlaybackPlayerRegistry.player
        // A missing player counts as not playing and gets the paused text.
        val isPlaying = player?.isPlaying == true
        val contentText = if (isPlaying) {
            if (isVideo) "正在播放视频" else "正在播放音频"
        } else {
            "播放已暂停"
        }

        return try {
            val notification = buildNotification(context = this, title = title, contentText = contentText, mediaType = mediaTypeRaw)
            // Posting under the same id each time replaces the existing notification instead of
            // adding a new one.
            startForeground(NOTIFICATION_ID, notification)
            OneBookDiag.d("PlaybackFGS", "startForeground OK title=${title.take(40)}")
            START_STICKY
        } catch (e: SecurityException) {
            OneBookDiag.e(
                "PlaybackFGS",
                "startForeground SecurityException — POST_NOTIFICATIONS / FOREGROUND_SERVICE_MEDIA_PLAYBACK / FGS type?",
                e,
            )
            stopSelf()
            START_NOT_STICKY
        } catch (e: Exception) {
            OneBookDiag.e("PlaybackFGS", "startForeground failed", e)
            stopSelf()
            START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Skipped below API 26, which has no notification channels, and an existing channel is left
     * untouched. Low importance posts the notification without sound.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val existing = manager.getNotificationChannel(CHANNEL_ID)
        if (existing != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "OneBook 播放",
            NotificationManager.IMPORTANCE_LOW,
        )
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(
        context: Context,
        title: String,
        contentText: String,
        mediaType: String?,
    ): Notification {
        val toggleIntent = Intent(context, PlaybackForegroundService::class.java).apply {
            action = ACTION_TOGGLE
            putExtra(EXTRA_MEDIA_TYPE, mediaType)
        }
        val stopIntent = Intent(context, PlaybackForegroundService::class.java).apply {
            action = ACTION_STOP
        }

        // API 31 and later require a mutability flag on PendingIntents. FLAG_UPDATE_CURRENT lets
        // each rebuild refresh the media type extra on the toggle intent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Different request codes and actions keep the two PendingIntents from replacing each
        // other.
        val togglePendingIntent = PendingIntent.getService(context, 1001, toggleIntent, flags)
        val stopPendingIntent = PendingIntent.getService(context, 1002, stopIntent, flags)

        // Ongoing keeps the notification from being swiped away, and alert-once stops each re-post
        // from alerting again.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(contentText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, "暂停/继续", togglePendingIntent)
            .addAction(0, "停止", stopPendingIntent)
            .build()
    }
}
