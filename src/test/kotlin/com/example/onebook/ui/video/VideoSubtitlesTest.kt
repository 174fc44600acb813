/*
 * Drives VideoPlayerScreen end to end under Robolectric with real view models on the app database.
 * The first test taps the transcription controls for a generated speech MP4. It checks the phases
 * of transcribeState in order, the model download from the mock server, the stored bilingual VTT
 * and the translation on screen. It then sends a mute MP4 to get the no-audio error. The second
 * test opens the player with a wrong AI key, dismisses the key error, stores the right key and
 * translates a 25-cue English VTT.
 */
package com.example.onebook.ui.video

import com.example.onebook.AiStandIn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.di.NetworkModule
import com.example.onebook.ui.screens.VideoPlayerScreen
import com.example.onebook.ui.viewmodel.VideoViewModel.TranscribeState
import com.example.onebook.utils.SubtitleUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class VideoSubtitlesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * close reads app, so each test assigns it before anything that can fail.
     */
    private lateinit var app: VideoApp

    @After
    fun close() {
        app.close()
        server.shutdown()
    }

    /**
     * insertVideo returns the new row id; copying it in lets later getVideoById calls and the
     * sub_<id>_bi.vtt name refer to the stored row.
     */
    private fun insert(video: VideoResource) = video.copy(id = runBlocking { app.db.videoResourceDao().insertVideo(video) })

    @Test
    fun transcribeDownloadsTheModelThenAttachesABilingualVttOrReportsAMissingAudioTrack() {
        app = VideoApp(AiStandIn.baseUrl, AiStandIn.key)
        // 300,000 zero bytes throttled to 64 KiB per 50 ms arrive in five chunks over a few
        // hundred milliseconds, so the download lasts long enough for DownloadingModel to be
        // emitted.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(300_000))).throttleBody(64 * 1024, 50, TimeUnit.MILLISECONDS))
        // Every request goes to the mock server at /models/ plus the last path segment of its
        // original URL, so only the model file name survives, and it is checked below.
        val whisperClient = NetworkModule.provideOkHttpClient().newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(server.url("/models/" + chain.request().url.pathSegments.last())).build())
        }.build()
        val vm = app.videoViewModel(whisperClient)
        val states = CopyOnWriteArrayList<String>()
        // Unconfined runs the collector on whichever thread emits, appending each state as it is
        // set; the copy-on-write list lets the test thread read it meanwhile.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.transcribeState.collect { states += it::class.simpleName!! } }
        val mp4 = speechMp4(tmp.root, "talk", "Good morning everyone. Today we walk along the harbour.")
        val video = insert(VideoResource(title = "Talk", streamUrl = null, localPath = mp4.path))

        showContent { VideoPlayerScreen(video, 0L, {}, {}, vm, app.playerViewModel()) }
        compose.onNodeWithContentDescription("转录字幕").performClick()
        compose.onNodeWithText("转录").performClick()
        // Stops once the recorded list ends in Completed or Error and the live value has left
        // Idle; an Error ending then fails the sequence check below.
        waitUntil("the transcription", 120) { vm.transcribeState.value !is TranscribeState.Idle && states.last() in setOf("Completed", "Error") }

        // distinct collapses repeated emissions of one phase, such as progress updates, so only
        // the order of phases is compared.
        assertEquals(
            listOf("Idle", "CheckingModel", "DownloadingModel", "ExtractingAudio", "Transcribing", "Translating", "Completed"),
            states.distinct()
        )
        assertEquals("/models/ggml-tiny.bin", server.takeRequest().path)
        val stored = runBlocking { app.db.videoResourceDao().getVideoById(video.id) }!!
        val lines = SubtitleUtils.parseSubtitle(stored.subtitlePath!!)
        // isNotEmpty keeps all from passing on an empty file; each cue's translation must be its
        // own text prefixed with "[zh] ".
        assertTrue(lines.isNotEmpty() && lines.all { it.translation == "[zh] ${it.text}" })
        waitUntil("the bilingual lines on screen") { compose.onAllNodesWithText(lines.first().translation!!).fetchSemanticsNodes().isNotEmpty() }

        // With mute the MP4 has picture only and the empty sentence is never spoken.
        val mute = insert(VideoResource(title = "Mute", streamUrl = null, localPath = speechMp4(tmp.root, "mute", "", mute = true).path))
        vm.generateSubtitles(mute)
        waitUntil("the error") { vm.transcribeState.value is TranscribeState.Error }
        // startsWith allows more text after the no-audio message.
        assertTrue((vm.transcribeState.value as TranscribeState.Error).message.startsWith("该视频没有可用音轨"))
    }

    @Test
    fun englishSubtitlesAreTranslatedLineByLineAndAKeyErrorIsShown() {
        app = VideoApp(AiStandIn.baseUrl, "wrong-key")
        val texts = List(25) { "Line number $it is here." }
        // Cue i runs from i*2000 to i*2000+1500 ms, so cue 3 is 00:00:06.000 --> 00:00:07.500.
        val sub = vtt(File(tmp.root, "en.vtt"), *Array(25) { Triple(it * 2000L, it * 2000L + 1500, texts[it]) })
        val video = insert(VideoResource(title = "Lines", streamUrl = null, subtitlePath = sub.path))
        val vm = app.videoViewModel()
        val progress = CopyOnWriteArrayList<Float>()
        // Only Translating progress values are kept, for the partial-progress check after
        // completion.
        CoroutineScope(Dispatchers.Unconfined).launch { vm.transcribeState.collect { if (it is TranscribeState.Translating) progress += it.progress } }

        // opening the player checks the subtitles; the wrong key shows the error
        showContent { VideoPlayerScreen(video, 0L, {}, {}, vm, app.playerViewModel()) }
        waitUntil("the key error") { vm.authError.value != null }
        // The error is shown as its own text, and clicking it clears authError.
        compose.onNodeWithText(vm.authError.value!!).assertExists().performClick()
        assertEquals(null, vm.authError.value)

        // Stores the key in the same SettingsRepository the view model was built with.
        runBlocking { app.settings.updateSettings(app.settings.readerSettings.first().copy(aiApiKey = AiStandIn.key)) }
        compose.onNodeWithContentDescription("转录字幕").performClick()
        compose.onNodeWithText("仅翻译").performClick()
        waitUntil("the translation") { vm.transcribeState.value is TranscribeState.Completed }
        // the first 20 lines arrive before the rest
        assertTrue(progress.any { it > 0f && it < 1f })

        val stored = runBlocking { app.db.videoResourceDao().getVideoById(video.id) }!!
        assertEquals("sub_${video.id}_bi.vtt", File(stored.subtitlePath!!).name)
        assertEquals(texts.map { "[zh] $it" }, SubtitleUtils.parseSubtitle(stored.subtitlePath!!).map { it.translation })
        val rows = runBlocking { app.db.subtitleMetadataDao().getMetadataForVideo(video.id).first() }
        // Sorting by startTime fixes the row order for comparison; row i must start at i*2000 ms.
        assertEquals(List(25) { it * 2000L to "[zh] ${texts[it]}" }, rows.sortedBy { it.startTime }.map { it.startTime to it.translation })
        waitUntil("the translated lines on screen") { compose.onAllNodesWithText("[zh] ${texts[0]}").fetchSemanticsNodes().isNotEmpty() }
    }
}
