package com.example.onebook.ui.screens

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.ReaderSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReaderInjectorTest {
    private val settings = ReaderSettings(cefrLevel = "B1", wordAnnotationsMode = 2)
    private val progress = ReadingProgress(bookId = 1, chapterPath = "/b/two.xhtml", chapterIndex = 1, scrollPercentage = 0.4f,
        locatorJson = """{"xpath":"//*[@id=\"p2\"]"}""")

    private fun composite(levels: Map<String, WordLevel>, chapterPath: String) = ReaderInjector.buildCompositeJs(
        settings, 2f,
        listOf(Vocabulary(word = "harbour", partOfSpeech = null, definitionCn = "港口", definitionEn = null, contextSentence = null,
            difficulty = null, category = null, sourceBookId = 1, sourceChapterPath = chapterPath)),
        levels,
        listOf(IntensiveReading(id = 3, originalText = "The captain read the old map.", context = "", translation = "",
            analysisJson = "{}", sourceBookId = 1, sourceChapterPath = chapterPath)),
        chapterPath, progress
    )

    @Test
    fun pieceOrderAndTheRestoreOnlyOnItsOwnChapter() {
        val script = composite(emptyMap(), "/b/two.xhtml")
        val order = listOf("onebook-style-override", "港口", "The captain read the old map.", "var percent = 0.4;", "function handleSingleClick")
            .map { script.indexOf(it) }
        assertTrue(order.toString(), order.all { it >= 0 } && order == order.sorted())
        // no levels: no CEFR piece; another chapter: no restore
        assertFalse(script.contains("var targetLevel"))
        assertFalse(composite(emptyMap(), "/b/one.xhtml").contains("var percent = 0.4;"))
    }

    @Test
    fun cefrPieceCarriesTheChosenLevelAndEachWordsLevelCleaned() {
        val levels = mapOf(
            "harbour" to WordLevel(word = "harbour", cefrLevel = "b2+", partOfSpeech = "n.", definitionCn = "港口", definitionEn = null),
            "by the lantern" to WordLevel(word = "by the lantern", cefrLevel = null, partOfSpeech = null, definitionCn = null, definitionEn = null)
        )
        val script = composite(levels, "/b/two.xhtml")
        val map = JSONObject(script.substringAfter("var map = ").substringBefore(";\n"))
        assertEquals("B2", map.getJSONObject("harbour").getString("cefrLevel"))
        assertEquals("NONE", map.getJSONObject("by the lantern").getString("cefrLevel"))
        assertTrue(script.contains("var targetLevel = 'B1';") && script.contains("var mode = 2;"))
    }
}
