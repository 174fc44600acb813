/*
 * Checks the script that ReaderInjector.buildCompositeJs assembles for a chapter. The first two
 * tests look at the text itself: which pieces it holds, in what order, and the per-word level map
 * it embeds. The third runs the Readium variant under Node.js in a minimal page built from plain
 * objects, and checks how the page behaves. The shared settings and progress fix target level B1,
 * mode 2 and a saved position of 0.4 on /b/two.xhtml. Each test therefore varies only the levels
 * map, the chapter path or the Readium flag.
 */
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
    /**
     * Its chapterPath matches the chapter used by the first test, so only that build may contain
     * the scroll restore. The 0.4 reappears in the script as "var percent = 0.4;".
     */
    private val progress = ReadingProgress(bookId = 1, chapterPath = "/b/two.xhtml", chapterIndex = 1, scrollPercentage = 0.4f,
        locatorJson = """{"xpath":"//*[@id=\"p2\"]"}""")

    /**
     * Passes one vocabulary word and one intensive reading, both tagged with the given chapter
     * path. Their definition and sentence text can then be found in the output as position
     * markers.
     */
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
        // indexOf gives -1 for a missing marker, which fails the first check. If every marker is
        // found and the list is already sorted, the pieces appear as: style override, vocabulary,
        // intensive reading, scroll restore, click handler.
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
        // Cuts the JSON literal after "var map = " at the first ";\n". The check therefore relies
        // on the map being emitted on one line and ended by a semicolon and newline.
        val map = JSONObject(script.substringAfter("var map = ").substringBefore(";\n"))
        // "b2+" comes out as "B2" and a null level as "NONE". A multi-word key such as "by the
        // lantern" is kept unchanged as the map key.
        assertEquals("B2", map.getJSONObject("harbour").getString("cefrLevel"))
        assertEquals("NONE", map.getJSONObject("by the lantern").getString("cefrLevel"))
        // targetLevel comes from settings.cefrLevel and mode from settings.wordAnnotationsMode,
        // both quoted as the script writes them.
        assertTrue(script.contains("var targetLevel = 'B1';") && script.contains("var mode = 2;"))
    }

    /**
     * Runs the Readium page scripts with Node.js in a page of stand-ins: the copy for iframes is
     * parsed, a truncated definition holding literal \n markers is tapped open, and two in-page lookups
     * get a 429 and then a definition. Gives what the page showed and reported.
     */
    private fun runReadiumPage(script: String): JSONObject {
        // redirectErrorStream merges Node's errors into the same output. A script error therefore
        // shows up both in out and as the message of the exit-code assertion; node must be on the
        // PATH.
        val node = ProcessBuilder("node", "-").redirectErrorStream(true).start()
        // The order matters. PAGE defines the globals the injected script reads, and
        // TAPS_AND_LOOKUPS drives the handlers that script registers. Closing the stream ends the
        // program Node reads from stdin.
        node.outputStream.use { it.write((PAGE + script + TAPS_AND_LOOKUPS).toByteArray()) }
        val out = node.inputStream.bufferedReader().readText()
        assertEquals(out, 0, node.waitFor())
        return JSONObject(out)
    }

    @Test
    fun readiumScriptsInAPage_iframeCopyParses_expandedDefinitionBreaksLines_lookupReportsAFailureOnceAndShowsLines() {
        // Vocabulary, levels and readings are empty, and chapter and progress are null. With
        // useReadiumSafeCss on, only the Readium pieces are left to run.
        val page = runReadiumPage(ReaderInjector.buildCompositeJs(settings.copy(aiApiKey = "key"), 2f, emptyList(), emptyMap(),
            emptyList(), null, null, useReadiumSafeCss = true))
        assertEquals("parses", page.getString("frameScript"))
        assertEquals("n. harbour\nport", page.getString("expanded"))
        val results = page.getJSONArray("results")
        // Exactly two reports are expected. The 429 reply is reported once as a failure with its
        // message. The 200 reply is reported as success, with its phonetic, Chinese and English
        // lines joined by newlines.
        assertEquals(listOf("false 429 请求过于频繁", "true 英 /h/\n中文释义：n. port\n英文释义：n. a port"), (0 until results.length()).map(results::getString))
    }

    private companion object {
        /**
         * The listeners map keeps only the first listener per event type. byId serves
         * getElementById. The single iframe's head.appendChild copies the injected frame script
         * into out.frameScript. Timers and animation frames are disabled, with the real setTimeout
         * kept as later. The Android bridge appends "ok message" strings to out.results.
         */
        const val PAGE = """
            var out = { results: [] }, listeners = {}, byId = {};
            function node(extra) {
                return Object.assign({ style: {}, dataset: {}, classList: { add: function() {}, remove: function() {}, contains: function() { return false; } },
                    appendChild: function(c) { return c; }, remove: function() {}, querySelector: function() { return null; }, querySelectorAll: function() { return []; },
                    addEventListener: function() {}, getBoundingClientRect: function() { return { left: 100, right: 150, top: 100, bottom: 120 }; } }, extra);
            }
            var frame = node({ contentDocument: node({ createElement: function() { return node(); }, head: node({ appendChild: function(s) { out.frameScript = s.textContent; } }) }) });
            var window = globalThis, document = node({ head: node(), body: node({ clientWidth: 400 }), createElement: function() { return node(); },
                getElementById: function(id) { return byId[id] || null; }, querySelectorAll: function(s) { return s === 'iframe' ? [frame] : []; },
                addEventListener: function(type, f) { listeners[type] = listeners[type] || f; } });
            var later = setTimeout;
            window.setTimeout = window.setInterval = function() { return 0; };
            window.requestAnimationFrame = window.addEventListener = function() {};
            window.console = { log: function() {}, error: function() {}, warn: function() {} };
            window.Android = { onReadiumLookupResult: function(ok, word, message) { out.results.push(ok + ' ' + message); } };
"""
        /**
         * The leading ";" closes whatever statement the injected script ends with. new Function
         * only compiles the frame script, so a syntax error lands in out.frameScript. In the raw
         * Kotlin string, \\n stays a backslash pair in JavaScript source, so defFull holds a
         * literal backslash-n. The expected text holds a real newline, so the click must turn that
         * marker into a line break. replies.shift gives the first fetch the 429 and the second the
         * 200. The second lookup and the final write are queued through later, so each earlier
         * promise settles first.
         */
        const val TAPS_AND_LOOKUPS = """
            ;
            try { new Function(out.frameScript); out.frameScript = 'parses'; } catch (e) { out.frameScript = e.message; }
            var lookup = node({ parentNode: node({ insertBefore: function() {}, removeChild: function() {} }) }), popup = node({ dataset: { defFull: 'n. harbour\\nport' } });
            byId.w1 = lookup;
            popup.closest = function(s) { return s === '.definition-popup' ? popup : s === '.lookup-word' ? lookup : null; };
            listeners.click({ target: popup, stopPropagation: function() {}, preventDefault: function() {} });
            out.expanded = popup.textContent;
            var replies = [{ status: 429, ok: false }, { status: 200, ok: true, json: function() { return { choices: [{ message: { content:
                JSON.stringify({ phonetic_uk: '/h/', part_of_speech: 'n.', definition_cn: 'port', definition_en: 'a port' }) } }] }; } }];
            window.fetch = function() { return Promise.resolve(replies.shift()); };
            window.__OneBookFetchLookup('harbour', 'The harbour.', 'w1');
            later(function() { window.__OneBookFetchLookup('harbour', 'The harbour.', 'w1'); later(function() { process.stdout.write(JSON.stringify(out)); }); });
"""
    }
}
