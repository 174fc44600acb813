/*
 * Exercises VideoPlayerScreen with VideoPlayerViewModel on Robolectric. It covers subtitle timing,
 * offset, line skips and speed, refreshing an expired stream link, and tapping a word to hear,
 * define and collect it. It also covers per-line collection, AI close reading with notes and
 * subtitle edits, the handling of late AI answers, shadowing recordings and whole-transcript
 * analysis. Most tests start from talk(), which stores a video with a local mp4 and a three-cue
 * VTT. They then watch the screen, the Room DAOs in app.db and the view model's state through
 * waitUntil. AI calls use the AiStandIn base URL and key, except where one test reroutes them
 * through a MockWebServer that holds chosen answers.
 */
package com.example.onebook.ui.video

import com.example.onebook.AiStandIn
import android.Manifest
import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleUtils
import java.util.Locale
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.playback.PlaybackForegroundService
import com.example.onebook.ui.screens.VideoPlayerScreen
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class VideoPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    private val app by lazy { VideoApp(AiStandIn.baseUrl, AiStandIn.key) }

    @After
    fun close() = app.close()

    /**
     * Each cue is start ms, end ms, then text whose second line is the translation marked "[zh] ".
     * The three cues span 0–1500, 1500–3000 and 3000–4500 ms, so a start of 1600 ms lands in the
     * second.
     */
    private val lines = arrayOf(
        Triple(0L, 1500L, "Good morning everyone.\n[zh] 大家早上好。"),
        Triple(1500L, 3000L, "Today we walk.\n[zh] 今天我们散步。"),
        Triple(3000L, 4500L, "Along the harbour.\n[zh] 沿着港口。")
    )

    private fun talk(): VideoResource {
        val video = VideoResource(
            title = "Harbour Talk", streamUrl = null,
            localPath = speechMp4(tmp.root, "talk", "Good morning everyone. Today we walk. Along the harbour.").path,
            subtitlePath = vtt(File(tmp.root, "talk.vtt"), *lines).path
        )
        // insertVideo returns the new row id. Copying it in lets callers and DAO lookups use the
        // stored id.
        return video.copy(id = runBlocking { app.db.videoResourceDao().insertVideo(video) })
    }

    /**
     * Returns a boolean instead of throwing, so it can serve as a waitUntil condition or its
     * negation.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playsFromStartTimeWithTheCurrentLineSpeedOffsetAndLineSkips() {
        // Starting at 1600 ms puts the screen in the second cue, so its word "Today" is shown.
        showContent { VideoPlayerScreen(talk(), 1600L, {}, {}, app.videoViewModel(), app.playerViewModel()) }
        compose.onNodeWithText("Today").assertExists()

        // the offset shifts which line is current
        compose.onNodeWithContentDescription("时间轴同步").performClick()
        // From 1600 ms, a +0.5 s delay selects the cue for 1100 ms, the first one, so "morning"
        // shows. Two 0.5 s advances bring the offset to -500 ms, which selects the cue for 2100 ms
        // and brings "Today" back.
        compose.onNodeWithText("字幕延后 0.5s").performClick()
        compose.onNodeWithText("morning").assertExists()
        compose.onNodeWithText("字幕提前 0.5s").performClick()
        compose.onNodeWithText("字幕提前 0.5s").performClick()
        compose.onNodeWithText("偏移 -500 ms").assertExists()
        compose.onNodeWithText("Today").assertExists()

        // next line, previous line and the seek bar
        compose.onNodeWithContentDescription("下一句").performClick()
        compose.onNodeWithText("Along").assertExists()
        compose.onNodeWithContentDescription("上一句").performClick()
        compose.onNodeWithText("Today").assertExists()
        // The seek bar is the one node with a SetProgress action. Setting it to 100 brings back
        // the first cue.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(100f) }
        compose.onNodeWithText("morning").assertExists()

        // speed: 1.0 -> ... -> 2.0 -> 0.5
        listOf("1.25x", "1.5x", "1.75x", "2.0x", "0.5x").forEach { next ->
            compose.onNode(hasText("x", substring = true) and hasClickAction()).performClick()
            compose.onNodeWithText(next).assertExists()
        }

        // Playback counts as started once PlaybackForegroundService has been asked to start.
        waitUntil("playback", 20) { shadowOf(app.context as Application).peekNextStartedService()?.component?.className == PlaybackForegroundService::class.java.name }
    }

    @Test
    fun anExpiredStreamUrlIsRefreshedAndRetried() {
        val mp4 = speechMp4(tmp.root, "fresh", "A fresh link.")
        val server = MockWebServer()
        val base = server.url("/").toString()
        val page = """<html><head><script type="application/ld+json">{"@context":"https://schema.org","@type":"VideoObject",
            "name":"Harbour Talk","duration":"PT2S","contentUrl":"${base}fresh.mp4"}</script></head></html>"""
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl?.encodedPath) {
                "/watch" -> MockResponse().setHeader("Content-Type", "text/html").setBody(page)
                "/fresh.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(mp4.readBytes()))
                else -> MockResponse().setResponseCode(403)
            }
        }
        try {
            // The stored streamUrl hits the dispatcher's default 403. The watch page's JSON-LD
            // gives /fresh.mp4 as the new link.
            val stale = VideoResource(title = "Harbour Talk", streamUrl = "${base}expired.mp4", sourceUrl = "${base}watch")
            val video = stale.copy(id = runBlocking { app.db.videoResourceDao().insertVideo(stale) })
            showContent { VideoPlayerScreen(video, 0L, {}, {}, app.videoViewModel(), app.playerViewModel()) }
            // The retry notice is transient, so it is polled every 250 ms.
            waitUntil("the retry notice", tickMs = 250) { shows("Link expired, refreshing... (Attempt 1/3)") }
            waitUntil("the refreshed link", 60) { runBlocking { app.db.videoResourceDao().getVideoById(video.id) }?.streamUrl == "${base}fresh.mp4" }
            val paths = mutableListOf<String?>()
            // Drains the server's recorded requests into paths in arrival order. /fresh.mp4 must
            // be requested after /watch, so the player loaded the refreshed link and not an
            // earlier one.
            waitUntil("the player to load the refreshed link") {
                while (server.requestCount > paths.size) paths += server.takeRequest().path
                "/fresh.mp4" in paths.drop(paths.indexOf("/watch"))
            }
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun tappingAWordPausesSpeaksItShowsTheAiDefinitionAndCollectsIt() {
        // Makes US English available so the engine can speak the tapped word once initialised.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val video = talk()
        showContent { VideoPlayerScreen(video, 1600L, {}, {}, app.videoViewModel(), app.playerViewModel()) }
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Robolectric does not complete initialisation itself, so success is delivered by hand.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val services = shadowOf(app.context as Application)
        waitUntil("playback") { services.peekNextStartedService() != null }

        // The node's text is "walk." with its period, yet the spoken text is "walk", so
        // punctuation is stripped before speaking.
        compose.onNodeWithText("walk.").performClick()
        // The pause is seen as a stop of PlaybackForegroundService.
        waitUntil("the pause") { services.nextStoppedService?.component?.className == PlaybackForegroundService::class.java.name }
        assertEquals("walk", shadowOf(tts).lastSpokenText)
        // The collect button becomes enabled only once the definition has arrived.
        waitUntil("the definition") { runCatching { compose.onNodeWithText("收藏").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("收藏").performClick()
        val vocabulary = app.db.vocabularyDao()
        waitUntil("the collected word") { runBlocking { vocabulary.getVocabularyByWord("walk") } != null }
        val word = runBlocking { vocabulary.getVocabularyByWord("walk") }!!
        // The word records the video id, the cue start (1500 ms) and the cue's full text as its
        // context sentence.
        assertEquals(listOf(video.id, 1500L, "Today we walk."), listOf(word.sourceVideoId, word.sourceStartTime, word.contextSentence))
        // The popup shows the stored part of speech and Chinese definition, joined by a space.
        compose.onNodeWithText("${word.partOfSpeech} ${word.definitionCn}").assertExists()
        waitUntil("the collected state") { shows("取消收藏") }
        compose.onNodeWithText("取消收藏").performClick()
        waitUntil("the removed word") { runBlocking { vocabulary.getVocabularyByWord("walk") } == null }
    }

    @Test
    fun aLineIsCollectedStudiedWithNotesAndEditedWithANewTranslation() {
        val video = talk()
        showContent { VideoPlayerScreen(video, 0L, {}, {}, app.videoViewModel(), app.playerViewModel()) }
        val metadata = app.db.subtitleMetadataDao()
        compose.onNodeWithText("Today we walk.").performClick()
        compose.onNodeWithText("收藏这一句").performClick()
        // Line metadata is keyed by video id and cue start time.
        waitUntil("the collected line") { runBlocking { metadata.getMetadata(video.id, 1500L) }?.isCollected == true }
        waitUntil("the 已收藏 mark") { compose.onAllNodesWithContentDescription("已收藏").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Today we walk.").performClick()
        compose.onNodeWithText("AI 精读").performClick()
        // The analysis translation comes back as the line with "[zh] " in front.
        waitUntil("the analysis") { shows("[zh] Today we walk.") }
        compose.onNodeWithText("收藏精读").performClick()
        val readings = app.db.intensiveReadingDao()
        // Saving the reading also stores the line as a phrase linked to the video. The reading is
        // keyed by video id and 1500 ms.
        waitUntil("the saved reading and phrase") { runBlocking { app.db.phraseDao().getPhrase("Today we walk.") }?.sourceVideoId == video.id }
        assertEquals("[zh] Today we walk.", runBlocking { readings.getIntensiveReading(video.id, 1500L) }?.translation)
        compose.onNodeWithText("添加笔记").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("walk = 散步")
        compose.onNodeWithText("保存").performClick()
        waitUntil("the note") { shows("walk = 散步") }
        compose.onNodeWithContentDescription("编辑笔记").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("walk: 走路")
        compose.onNodeWithText("保存").performClick()
        waitUntil("the edited note") { shows("walk: 走路") }
        // The edit is persisted in notesJson, not only shown.
        assertTrue(runBlocking { readings.getIntensiveReading(video.id, 1500L) }!!.notesJson.contains("walk: 走路"))
        compose.onNodeWithContentDescription("删除笔记").performClick()
        waitUntil("the deleted note") { !shows("walk: 走路") }
        compose.onNodeWithText("关闭").performClick()

        compose.onNodeWithText("Today we walk.").performClick()
        compose.onNodeWithText("编辑字幕").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Today we run.")
        compose.onNodeWithText("保存并重新翻译").performClick()
        waitUntil("the edited line") { shows("Today we run.") }
        // Index 1 is the second cue. Re-parsing the file shows both the new text and its fresh
        // translation were written back to disk.
        val edited = SubtitleUtils.parseSubtitle(video.subtitlePath!!)[1]
        assertEquals("Today we run." to "[zh] Today we run.", edited.text to edited.translation)
    }

    @Test
    fun aLateAnswerForAnEarlierWordOrLineDoesNotReplaceTheLaterOne() {
        // The stand-in's answers for "walk" and for the line "Today we walk." wait for their latch.
        val walkAnswer = CountDownLatch(1)
        val lineAnswer = CountDownLatch(1)
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                if ("Word: \\\"walk" in body) walkAnswer.await(60, TimeUnit.SECONDS)
                if ("Target Text: \\\"Today" in body) lineAnswer.await(60, TimeUnit.SECONDS)
                val forward = Request.Builder().url(AiStandIn.baseUrl + "chat/completions")
                    .header("Authorization", request.getHeader("Authorization")!!).post(body.toRequestBody()).build()
                return MockResponse().setBody(OkHttpClient().newCall(forward).execute().body!!.string())
            }
        }
        try {
            // Points the app's AI base URL at this server for this test only.
            runBlocking { app.settings.updateSettings(app.settings.readerSettings.first().copy(aiBaseUrl = server.url("/v1/").toString())) }
            val player = app.playerViewModel()
            showContent { VideoPlayerScreen(talk(), 1600L, {}, {}, app.videoViewModel(), player) }
            waitUntil("playback") { shadowOf(app.context as Application).peekNextStartedService() != null }

            // Asks about "walk", closes the popup, then asks about "Today". The later word's
            // answer arrives first because walk's answer is held.
            compose.onNodeWithText("walk.").performClick()
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("Today").performClick()
            waitUntil("the definition of Today") { player.popupState.value?.definition != null }
            walkAnswer.countDown()
            // After walk's answer is released, waiting five units for it to show must time out.
            // The popup keeps the later word's definition.
            assertTrue(runCatching { waitUntil("walk's late definition", 5) { player.popupState.value?.definition?.definitionCn == "[zh] walk" } }.isFailure)
            assertEquals("[zh] Today", player.popupState.value?.definition?.definitionCn)
            compose.onNodeWithText("关闭").performClick()

            // The same check for close reading: the first line's analysis is held while the third
            // line's is shown, then released.
            compose.onNodeWithText("Today we walk.").performClick()
            compose.onNodeWithText("AI 精读").performClick()
            compose.onNodeWithText("关闭").performClick()
            compose.onNodeWithText("Along the harbour.").performClick()
            compose.onNodeWithText("AI 精读").performClick()
            waitUntil("the analysis of the later line") { player.analyzingSentenceResult.value != null }
            lineAnswer.countDown()
            assertTrue(runCatching { waitUntil("the earlier line's late analysis", 5) { player.analyzingSentenceResult.value?.translation == "[zh] Today we walk." } }.isFailure)
            assertEquals("[zh] Along the harbour.", player.analyzingSentenceResult.value?.translation)
        } finally {
            // Releases both latches even on failure, so no dispatcher thread stays blocked while
            // the server shuts down.
            walkAnswer.countDown()
            lineAnswer.countDown()
            server.shutdown()
        }
    }

    @Test
    fun shadowingRecordsPlaysBackSavesAndDeletesARecording() {
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val video = talk()
        // Recordings are named by video id and cue start, so the second cue gives
        // rec_<id>_1500.m4a under recordings in external files.
        val path = File(app.context.getExternalFilesDir(null), "recordings/rec_${video.id}_1500.m4a").path
        // Gives MediaPlayer a 1200 ms duration for that path, so playback of the recording can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1200, 0))
        showContent { VideoPlayerScreen(video, 0L, {}, {}, app.videoViewModel(), app.playerViewModel()) }
        compose.onNodeWithText("Today we walk.").performClick()
        compose.onNodeWithText("跟读录音").performClick()
        compose.onNodeWithText("录音").performClick()
        compose.onNodeWithText("录音中…").assertExists()
        compose.onNodeWithText("停止").performClick()
        compose.onNodeWithText("回放").performClick()
        compose.onNodeWithText("播放中").assertExists()
        compose.onNodeWithText("保存").performClick()
        val metadata = app.db.subtitleMetadataDao()
        val records = app.db.shadowingRecordDao()
        waitUntil("the saved recording") { runBlocking { records.getRecordsForVideo(video.id).first() }.isNotEmpty() }
        assertEquals(path, runBlocking { metadata.getMetadata(video.id, 1500L) }?.recordingPath)
        val record = runBlocking { records.getRecordsForVideo(video.id).first() }.single()
        // sentenceIndex holds the cue start (1500), and the translation is the cue's "[zh]" line.
        assertEquals(listOf(1500, path, "[zh] 今天我们散步。"), listOf(record.sentenceIndex, record.audioPath, record.translation))
        waitUntil("the 已跟读 mark") { compose.onAllNodesWithContentDescription("已跟读").fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithText("Today we walk.").performClick()
        compose.onNodeWithText("跟读录音").performClick()
        compose.onNodeWithText("删除").performClick()
        // Deleting clears the path in the line metadata.
        waitUntil("the deleted recording") { runBlocking { metadata.getMetadata(video.id, 1500L) }?.recordingPath == null }
    }

    @Test
    fun theWholeTranscriptIsAnalysedByTheAi() {
        val player = app.playerViewModel()
        showContent { VideoPlayerScreen(talk(), 0L, {}, {}, app.videoViewModel(), player) }
        compose.onNodeWithContentDescription("AI 分析").performClick()
        waitUntil("the analysis") { player.analysisState.value is VideoPlayerViewModel.AnalysisState.Success }
        val result = (player.analysisState.value as VideoPlayerViewModel.AnalysisState.Success).result
        val mindMap = result.mindMap.first()
        // Each of these must be on screen: the core content, the first mind-map topic with its
        // subtopics joined by "、", and the first key word as "content — explanation".
        listOf(result.coreContent, "${mindMap.topic}：${mindMap.subTopics.joinToString("、")}", result.keyVocabulary.first().content + " — " + result.keyVocabulary.first().explanation)
            .forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("关闭").performClick()

        // An empty list gives the error state. The assertion follows at once, so the state is set
        // before analyzeSubtitles returns.
        player.analyzeSubtitles(emptyList())
        assertEquals(VideoPlayerViewModel.AnalysisState.Error("No subtitles available to analyze."), player.analysisState.value)
    }
}
