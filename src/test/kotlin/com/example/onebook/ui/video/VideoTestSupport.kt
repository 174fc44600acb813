package com.example.onebook.ui.video

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.remote.SiliconFlowService
import androidx.datastore.preferences.core.edit
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.dataStore
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.di.DatabaseModule
import com.example.onebook.di.NetworkModule
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.ui.viewmodel.VideoViewModel
import com.example.onebook.utils.AudioExtractor
import com.example.onebook.utils.NLPManager
import com.example.onebook.utils.VideoParser
import com.example.onebook.utils.WhisperModelManager
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The video ViewModels built as their _Factory classes build them, on the app's database. */
class VideoApp(aiBaseUrl: String, aiKey: String) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val db: AppDatabase = DatabaseModule.provideAppDatabase(context)
    val settings = SettingsRepository(context)
    val ai = SiliconFlowService(NetworkModule.provideOkHttpClient())

    init {
        runBlocking { settings.updateSettings(settings.readerSettings.first().copy(aiApiKey = aiKey, aiBaseUrl = aiBaseUrl, aiSelectedModels = listOf("stand-in"))) }
    }

    fun videoViewModel(whisperClient: OkHttpClient = NetworkModule.provideOkHttpClient()) = VideoViewModel(
        db.videoResourceDao(), VideoParser(context), AudioExtractor(), WhisperModelManager(context, whisperClient),
        ai, db.subtitleMetadataDao(), settings, context
    )

    fun playerViewModel() = VideoPlayerViewModel(
        context, NLPManager(context), ai, db.vocabularyDao(), db.phraseDao(), db.subtitleMetadataDao(),
        db.shadowingRecordDao(), db.intensiveReadingDao(), settings, StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao())
    )

    /** Also empties the preferences: their DataStore outlives the test in this JVM. */
    fun close() {
        screens.forEach { it.close() }
        screens.clear()
        runBlocking { context.dataStore.edit { it.clear() } }
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }
}

/**
 * Lets the main looper run until cond holds (background work goes on meanwhile). With tickMs, the
 * device clock also moves on each round, for work that waits on it (e.g. player retries).
 */
fun waitUntil(what: String, seconds: Int = 30, tickMs: Long = 0, cond: () -> Boolean) {
    repeat(seconds * 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tickMs))
        if (cond()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Collects the flow on the main thread (as the UI would) and returns its latest value. */
fun <T> Flow<T>.observe(): () -> T? {
    var latest: T? = null
    CoroutineScope(Dispatchers.Main).launch { collect { latest = it } }
    return { latest }
}

private val screens = mutableListOf<ActivityScenario<ComponentActivity>>()

/**
 * Shows content in a plain ComponentActivity (registered with the package manager first); VideoApp.close
 * closes it, which releases its player.
 */
fun showContent(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }.also { screens += it }
}

fun run(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.readBytes().decodeToString()
    check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
}

/** An MP4 of a spoken English sentence (espeak-ng + ffmpeg); mute = picture only. */
fun speechMp4(dir: File, name: String, sentence: String, mute: Boolean = false): File {
    val mp4 = File(dir, "$name.mp4")
    if (mute) {
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=2", "-c:v", "libx264", mp4.path)
    } else {
        val wav = File(dir, "$name.wav").also { run("espeak-ng", "-w", it.path, sentence) }
        run("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=30", "-i", wav.path,
            "-shortest", "-c:v", "libx264", "-c:a", "aac", mp4.path)
    }
    return mp4
}

/** A WebVTT file; each line is (startMs, endMs, text) or with a translation line. */
fun vtt(file: File, vararg cues: Triple<Long, Long, String>): File {
    fun t(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    file.writeText("WEBVTT\n\n" + cues.joinToString("") { (s, e, text) -> "${t(s)} --> ${t(e)}\n$text\n\n" })
    return file
}
