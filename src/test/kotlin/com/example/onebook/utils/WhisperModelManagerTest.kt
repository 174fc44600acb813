/*
 * Checks WhisperModelManager's download against a local MockWebServer, using the app's own OkHttp
 * client under Robolectric. A first attempt answered with 404 must throw IOException and leave no
 * usable model. A retry that receives the whole body must emit non-decreasing progress that ends
 * at 1, after which the model counts as available and its file holds exactly the served bytes.
 */
package com.example.onebook.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.di.NetworkModule
import com.example.onebook.utils.WhisperModelManager.ModelType
import java.io.IOException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhisperModelManagerTest {
    private val server = MockWebServer()
    private val manager = WhisperModelManager(
        ApplicationProvider.getApplicationContext<Context>(), NetworkModule.provideOkHttpClient()
    )

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun downloadReportsProgressAndOnlyACompleteFileCountsAsTheModel() = runBlocking {
        val model = ByteArray(300_000) { (it % 251).toByte() }
        // The server answers in queue order, so the failing download gets the 404 and the retry
        // gets the body.
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setBody(Buffer().write(model)))
        val baseUrl = server.url("/models/").toString()

        val failed = runCatching { manager.downloadModel(ModelType.TINY, baseUrl).toList() }
        assertTrue(failed.exceptionOrNull() is IOException)
        assertFalse(manager.isModelAvailable(ModelType.TINY))

        val progress = manager.downloadModel(ModelType.TINY, baseUrl).toList()
        // takeRequest gives the earliest request, the one answered 404, so this checks the URL the
        // first attempt built: the base URL with the model's file name appended.
        assertEquals("/models/ggml-tiny.bin", server.takeRequest().path)
        assertTrue(progress.size > 2 && progress.zipWithNext().all { (a, b) -> a <= b })
        assertEquals(1f, progress.last())
        assertTrue(manager.isModelAvailable(ModelType.TINY))
        assertArrayEquals(model, manager.getModelFile(ModelType.TINY).readBytes())
    }
}
