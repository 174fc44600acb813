/*
 * Drives VideoListScreen through Compose UI tests on Robolectric, using a VideoApp harness, to
 * check the import paths and library management. One test pastes share text whose pages, video,
 * model file and failing subtitle come from a MockWebServer. Another picks a local file through
 * ACTION_OPEN_DOCUMENT, with title, duration and a frame supplied to ShadowMediaMetadataRetriever.
 * The third covers category chips, persisted categories, multi-select moves and deletes, and the
 * batch-import banner. Imports finish asynchronously, so each test polls with waitUntil and then
 * reads rows back through app.db.videoResourceDao().
 */
package com.example.onebook.ui.video

import com.example.onebook.AiStandIn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.di.NetworkModule
import com.example.onebook.utils.ParsedVideoInfo
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import com.example.onebook.ui.screens.VideoListScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h1200dp")
class VideoLibraryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Built with a base URL on local port 9 and closed after every test. The first test makes its
     * own VideoApp and closes that one itself.
     */
    private val app = VideoApp("http://127.0.0.1:9/v1/", "key")

    @After
    fun close() = app.close()

    @Test
    fun shareTextImportsTheLinkedVideoAndTranscribesItWhenItHasNoSubtitles() {
        val mp4 = speechMp4(tmp.root, "talk", "Good morning everyone. Today we talk about the harbour.")
        val server = MockWebServer()
        val base = server.url("/").toString()
        // A JSON-LD VideoObject whose duration PT3S becomes 3000 ms, shown as 00:03. Its
        // contentUrl points back at this server's /talk.mp4.
        val page = """<html><head><script type="application/ld+json">{"@context":"https://schema.org","@type":"VideoObject",
            "name":"Morning Talk","duration":"PT3S","contentUrl":"${base}talk.mp4"}</script></head></html>"""
        server.dispatcher = object : Dispatcher() {
            // Routes by path alone, so query strings such as ?id=7 are ignored.
            // /models/ggml-tiny.bin gets a 4096-byte body. Every other path gets 404, which is why
            // talk.vtt, offered by /subtitled, cannot be downloaded.
            override fun dispatch(request: RecordedRequest) = when (request.requestUrl?.encodedPath) {
                "/watch" -> MockResponse().setHeader("Content-Type", "text/html").setBody(page)
                "/subtitled" -> MockResponse().setHeader("Content-Type", "text/html").setBody(
                    """<html><body><video src="talk.mp4"><track kind="subtitles" src="talk.vtt" srclang="en"></video></body></html>""")
                "/talk.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(mp4.readBytes()))
                "/models/ggml-tiny.bin" -> MockResponse().setBody(Buffer().write(ByteArray(4096)))
                else -> MockResponse().setResponseCode(404)
            }
        }
        try {
            // Shadows the class-level app for this test, so the view model uses the AiStandIn base
            // URL and key.
            val app = VideoApp(AiStandIn.baseUrl, AiStandIn.key)
            // the model host is answered by the local server
            val whisperClient = NetworkModule.provideOkHttpClient().newBuilder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().url(server.url("/models/" + chain.request().url.pathSegments.last())).build())
            }.build()
            val vm = app.videoViewModel(whisperClient)
            showContent { VideoListScreen(onVideoClick = {}, viewModel = vm) }
            // Opens the add menu, chooses pasting a link, types the text and taps parse. It then
            // waits until text unique to the expected sheet appears.
            fun pasteLink(text: String, sheetShows: String) {
                compose.onNodeWithContentDescription("添加视频").performClick()
                compose.onNodeWithText("粘贴视频链接").performClick()
                compose.onNodeWithText("链接或分享文本").performTextInput(text)
                compose.onNodeWithText("解析").performClick()
                waitUntil("the import sheet") { compose.onAllNodesWithText(sheetShows).fetchSemanticsNodes().isNotEmpty() }
            }
            // The link is embedded in share text with a title and trailing words around it, so the
            // parser must pick the URL out of the text.
            pasteLink("【Morning Talk】 ${base}watch?id=7 快来看!", "导入视频")
            compose.onNodeWithText("时长：00:03").assertExists()
            compose.onNodeWithText("未找到官方字幕，将使用 AI 语音识别（Whisper）。").assertExists()
            // The only toggleable control here is the offline download switch. Turning it on is
            // what sets localPath, whose bytes are compared below.
            compose.onNode(isToggleable()).performClick() // 下载视频（离线观看）
            compose.onNodeWithText("确认导入").performClick()

            val dao = app.db.videoResourceDao()
            // Transcription is slow, so this wait gets a limit of 120 instead of the default. A
            // non-null subtitlePath marks that transcription finished.
            waitUntil("the transcribed subtitles", 120) { runBlocking { dao.getVideoByUrl("${base}watch?id=7") }?.subtitlePath != null }
            val video = runBlocking { dao.getVideoByUrl("${base}watch?id=7") }!!
            assertEquals("Morning Talk" to 3000L, video.title to video.duration)
            // No category was chosen in the sheet, so the stored category is "其他".
            assertEquals("其他", video.category)
            assertArrayEquals(mp4.readBytes(), File(video.localPath!!).readBytes())
            // The downloaded copy must match the served mp4 byte for byte. The transcript file
            // must hold at least one line marked "[zh] ".
            assertTrue(File(video.subtitlePath!!).readText().contains("[zh] "))

            // a link whose offered subtitle track can't be downloaded: the row says so
            pasteLink("${base}subtitled", "使用官方字幕")
            compose.onNodeWithText("确认导入").performClick()
            waitUntil("the failed subtitle download") { compose.onAllNodesWithText("Subtitle download failed: HTTP 404").fetchSemanticsNodes().isNotEmpty() }

            // parts come from the Bilibili API alone, out of reach here: the sheet gets the parse result as the parser gives it;
            // with "import all" off, every part that will be imported shows as picked
            vm._importState.value = ParsedVideoInfo(video, emptyList(), (1..3).map {
                VideoResource(title = "Part $it", streamUrl = null, sourceUrl = "https://www.bilibili.com/video/BV1x?p=$it")
            })
            waitUntil("the parts") { compose.onAllNodesWithText("导入全部分P").fetchSemanticsNodes().isNotEmpty() }
            // The first toggleable node is the import-all switch. Turning it off leaves the
            // current picks in place.
            compose.onAllNodes(isToggleable())[0].performClick() // 导入全部分P off: the picks stay
            compose.onNodeWithText("Part 2").performClick()
            // Tapping Part 2 changes only that row. Part 3 is still selected afterwards, so the
            // other picks were kept.
            compose.onNode(isSelectable() and hasAnyAncestor(hasText("Part 3"))).assertIsSelected()
            // Closed inside the try so the server, shut down in finally, outlives every request
            // the app makes.
            app.close()
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun pickedFileIsCopiedIntoTheAppWithTitleDurationAndThumbnail() {
        val mp4 = speechMp4(tmp.root, "walk", "A short walk by the harbour.")
        var copiedOnMain: Boolean? = null
        // The supplier records whether it runs on the main looper. The final assertion needs
        // false, so the copy must be read off the main thread.
        shadowOf(app.context.contentResolver).registerInputStreamSupplier(Uri.fromFile(mp4)) {
            copiedOnMain = Looper.getMainLooper().isCurrentThread
            mp4.inputStream()
        }
        val vm = app.videoViewModel()
        val scenario = showContent { VideoListScreen(onVideoClick = {}, viewModel = vm) }
        compose.onNodeWithContentDescription("添加视频").performClick()
        compose.onNodeWithText("打开本地文件").performClick()
        compose.waitForIdle()
        // the device's media parser answers for the copy, named local_<import time>.mp4
        val now = System.currentTimeMillis()
        val frame = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888)
        // The copy is named local_<import time in ms>, which is not known in advance. Title, a
        // 3000 ms duration and a frame at 1,500,000 µs (1.5 s) are registered for all 5001
        // candidate paths from now to now + 5000 ms. The import must therefore start within five
        // seconds.
        for (t in now..now + 5_000) {
            val copy = File(app.context.filesDir, "local_$t.mp4").path
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_TITLE, "Harbour Walk")
            ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
            ShadowMediaMetadataRetriever.addFrame(copy, 1_500_000L, frame)
        }
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(mp4)))
        }
        val dao = app.db.videoResourceDao()
        waitUntil("the imported video") { runBlocking { dao.getAllVideosOnce() }.isNotEmpty() }
        val video = runBlocking { dao.getAllVideosOnce() }.single()
        assertEquals("Harbour Walk" to 3000L, video.title to video.duration)
        // The copy sits directly in filesDir, not in a subfolder, and holds the same bytes as the
        // picked file.
        assertEquals(app.context.filesDir, File(video.localPath!!).parentFile)
        assertArrayEquals(mp4.readBytes(), File(video.localPath!!).readBytes())
        // thumbUrl names a file on disk with content, written from the registered frame.
        assertTrue(File(video.thumbUrl).length() > 0)
        compose.onNodeWithText("已导入本地视频").assertExists()
        assertEquals(false, copiedOnMain)

        // a video stored by its file URI, with a '+' in the file name, is copied into the app when it is opened
        val plus = mp4.copyTo(File(tmp.root, "walk+1.mp4"))
        val id = runBlocking { dao.insertVideo(VideoResource(title = "walk+1", streamUrl = null, localPath = Uri.fromFile(plus).toString())) }
        assertEquals(app.context.filesDir, File(runBlocking { vm.loadVideoForPlayback(id) }!!.localPath!!).parentFile)
    }

    @Test
    fun libraryByCategoryChipsWithPersistedCategoryAndMultiSelect() {
        val dao = app.db.videoResourceDao()
        runBlocking {
            // Two videos carry a category and a matching tag. "Old clip" has neither, so it shows
            // under all videos but not under the TED chip.
            dao.insertVideo(VideoResource(title = "Ted talk", streamUrl = null, category = "TED", tags = "TED"))
            dao.insertVideo(VideoResource(title = "Pod episode", streamUrl = null, category = "播客", tags = "播客"))
            dao.insertVideo(VideoResource(title = "Old clip", streamUrl = null))
        }
        val vm = app.videoViewModel()
        showContent { VideoListScreen(onVideoClick = {}, viewModel = vm) }
        compose.onNodeWithText("Old clip").assertExists()
        compose.onNodeWithText("TED").performClick()
        compose.onNodeWithText("Ted talk").assertExists()
        compose.onNodeWithText("Old clip").assertDoesNotExist()

        // a new category is cut to 4 characters, selected and kept in the preferences
        compose.onNodeWithContentDescription("添加分类").performClick()
        // " Podcasts" becomes "Podc". The leading space is dropped before the cut to four
        // characters; without that, the cut would give " Pod".
        compose.onNodeWithText("分类名称（最多 4 个字）").performTextInput(" Podcasts")
        compose.onNodeWithText("添加").performClick()
        compose.onNodeWithText("Podc").assertIsSelected()
        // A fresh view model reads its categories from the preferences. Seeing "Podc" there shows
        // the category was stored, not only held by vm.
        val categories = app.videoViewModel().categories.observe()
        waitUntil("the persisted category") { categories().orEmpty().contains("Podc") }

        // select two videos and move them into the new category (a tag), then delete one
        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithContentDescription("选择视频").performClick()
        compose.onNodeWithText("Ted talk").performClick()
        compose.onNodeWithText("Old clip").performClick()
        compose.onNodeWithContentDescription("移动到分类").performClick()
        // A "Podc" chip is also on the screen, so the click is limited to the one inside the
        // dialog.
        compose.onNode(hasText("Podc") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("移动").performClick()
        // Moving adds "Podc" to each selected row's tags. Exactly two rows must carry it, and "Pod
        // episode" stays outside the filter.
        waitUntil("the tags") { runBlocking { dao.getAllVideosOnce() }.count { "Podc" in it.tags } == 2 }
        compose.onNodeWithText("Podc").performClick()
        compose.onNodeWithText("Pod episode").assertDoesNotExist()
        compose.onNodeWithContentDescription("选择视频").performClick()
        compose.onNodeWithText("Old clip").performClick()
        compose.onNodeWithContentDescription("删除所选").performClick()
        waitUntil("the deletion") { runBlocking { dao.getAllVideosOnce() }.none { it.title == "Old clip" } }

        // the batch-import banner follows the stored progress
        runBlocking { vm.updateBatchImportProgress(true, "TEDT", 3, 1) }
        compose.onNodeWithText("批量导入「TEDT」：1/3").assertExists()
    }
}
