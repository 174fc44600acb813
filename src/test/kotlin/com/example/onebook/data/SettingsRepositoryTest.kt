/*
 * Round-trips reader, AI and user-name settings through SettingsRepository on Robolectric,
 * starting each test from a cleared preferences store. The test reads the defaults from the
 * readerSettings flow and writes a copy with many fields changed through updateSettings. It then
 * expects the next value read to equal that copy exactly, and writes and reads back the user name
 * the same way.
 */
package com.example.onebook.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.model.PageTurnMode
import com.example.onebook.data.model.ReaderFontFamily
import com.example.onebook.data.model.ReaderTheme
import com.example.onebook.data.model.TextAlignment
import androidx.datastore.preferences.core.edit
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.getDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Built on the same application context whose store clearStore wipes, so it starts from the
     * defaults.
     */
    private val repository = SettingsRepository(context)

    // the store is one per process, so other tests' settings are cleared first
    @Before
    fun clearStore() = runBlocking<Unit> { getDataStore(context).edit { it.clear() } }

    @Test
    fun readerAndAiSettingsRoundTrip() = runBlocking {
        val defaults = repository.readerSettings.first()
        // This default only holds because clearStore ran first; an earlier test's saved models
        // would otherwise show here.
        assertEquals(listOf("Qwen/Qwen2.5-7B-Instruct"), defaults.aiSelectedModels)
        // Values differ from the defaults, and the model lists are out of alphabetical order, so
        // equality shows that nothing was dropped, defaulted or reordered in storage.
        val changed = defaults.copy(
            fontFamily = ReaderFontFamily.SERIF, theme = ReaderTheme.DARK, fontSize = 150, lineHeight = 1.5f,
            sideMargin = 24, pageTurnMode = PageTurnMode.PAGINATION, textAlignment = TextAlignment.JUSTIFY,
            cefrLevel = "B1", aiApiKey = "k-123", aiBaseUrl = "http://127.0.0.1:9/v1/",
            aiSelectedModels = listOf("model-b", "model-a"), aiCustomModels = listOf("my/model")
        )
        repository.updateSettings(changed)
        // updateSettings is awaited before first() reads the flow, so the value read is the one
        // written.
        assertEquals(changed, repository.readerSettings.first())

        repository.updateUserName("Reader")
        assertEquals("Reader", repository.userName.first())
    }
}
