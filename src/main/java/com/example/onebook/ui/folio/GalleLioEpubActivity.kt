/*
 * Opens an EPUB in the GalleLio reader and keeps this app's database in step with what happens in
 * it. onCreate checks that the path names an existing zip file, loads the saved position on IO,
 * and installs listeners before calling openBook, after which this activity finishes. The
 * listeners share three atomics: the latest position, a once-only flag for the close save, and the
 * time of the last save. They also log reading time into daily statistics, answer word-level and
 * saved-vocabulary requests by local broadcast, and send selected text to AiLookupActivity.
 */
package com.example.onebook.ui.folio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.data.local.entities.ReadingProgress
import com.example.onebook.diagnostic.OneBookDiag
import com.gallelio.Config
import com.gallelio.GalleLio
import com.gallelio.model.locators.ReadLocator
import com.gallelio.util.AppUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GalleLioEpubActivity : AppCompatActivity() {

    /**
     * Created on first use. It is read from IO coroutines started by the listeners and by the
     * progress helpers.
     */
    private val db by lazy { AppDatabase.getDatabase(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing path becomes "" and fails the blank check below. A missing id becomes -1, and
        // every step gated on bookId > 0 (loading, saving, passing the id to openBook) is then
        // skipped.
        val epubPath = intent.getStringExtra(EXTRA_EPUB_PATH).orEmpty()
        val bookId = intent.getLongExtra(EXTRA_BOOK_ID, -1L)
        val filePath = epubPath.removePrefix("file://")
        OneBookDiag.i(
            TAG,
            "onCreate bookId=$bookId pathLen=${epubPath.length} exists=${filePath.isNotBlank() && File(filePath).exists()} ${OneBookDiag.deviceSummary(this)}"
        )
        // A blank or nonexistent path, or a file that is no zip (an imported .txt, say), shows a
        // toast and closes without opening the reader.
        if (filePath.isBlank() || !File(filePath).exists() || runCatching { ZipFile(filePath).close() }.isFailure) {
            OneBookDiag.w(TAG, "invalid epub path bookId=$bookId blank=${epubPath.isBlank()}")
            Toast.makeText(this, "EPUB 文件不存在", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // `?:` binds looser than the call chain, so a saved config is used untouched. The
        // direction settings apply only to the fresh Config() built when nothing is saved.
        val config = AppUtil.getSavedConfig(this) ?: Config()
            .setAllowedDirection(Config.AllowedDirection.VERTICAL_AND_HORIZONTAL)
            .setDirection(Config.Direction.HORIZONTAL)

        lifecycleScope.launch {
            try {
                // Loaded before the listeners are built, so latestLocatorRef starts at the saved
                // position. A close with no position change in between can then still save it.
                val savedLocator = withContext(Dispatchers.IO) { loadSavedReadLocator(bookId) }
                val latestLocatorRef = AtomicReference<ReadLocator?>(savedLocator)
                // Set by the first close event, so the final save runs at most once.
                val finalSaved = AtomicBoolean(false)
                // Time of the last save. Zero lets the first position change save at once.
                val lastSavedAt = AtomicLong(0L)
                val appCtx = applicationContext
                // Sessions shorter than 3 s or without a positive book id are dropped. Otherwise
                // the delta is added to the book's row for today, keyed yyyy-MM-dd, and to the day
                // total. For example, an existing 60000 ms plus a 5000 ms delta stores 65000; with
                // no row yet, 5000 is stored.
                GalleLio.get().setReadingSessionRecorder { sessionBookId, deltaMs ->
                    if (sessionBookId <= 0L || deltaMs < 3_000L) return@setReadingSessionRecorder
                    // GlobalScope keeps these writes off this activity's lifecycle. runCatching
                    // discards any database failure.
                    GlobalScope.launch(Dispatchers.IO) {
                        runCatching {
                            val ddb = AppDatabase.getDatabase(appCtx)
                            val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                                .format(Date())
                            ddb.bookReadingDayDao().addDuration(sessionBookId, day, deltaMs)
                            val existing = ddb.dailyStatsDao().getStatsByDate(day)
                            val merged = existing?.copy(totalReadTimeMs = existing.totalReadTimeMs + deltaMs)
                                ?: DailyStats(date = day, totalReadTimeMs = deltaMs)
                            ddb.dailyStatsDao().insertOrUpdate(merged)
                        }
                    }
                }
                val galleLio = GalleLio.get()
                    .setConfig(config, true)
                    .setScreenShotEnabled(true)
                    // 监听阅读位置变动，最多每 3 秒保存一次
                    .setReadLocatorListener { readLocator ->
                        latestLocatorRef.set(readLocator)
                        if (bookId > 0L) {
                            val now = System.currentTimeMillis()
                            val last = lastSavedAt.get()
                            // Throttle. With a last save at 10000, an event at 12500 is skipped
                            // (2500 < 3000) and one at 13000 saves. The compareAndSet lets only
                            // one of two racing events with the same `last` launch the save.
                            // Skipped positions still reach latestLocatorRef for the close save.
                            if (now - last >= PROGRESS_SAVE_INTERVAL_MS && lastSavedAt.compareAndSet(last, now)) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    saveReadLocatorProgress(bookId, readLocator)
                                }
                            }
                        }
                    }
                    // 阅读器关闭时保存一次最新位置
                    .setOnClosedListener {
                        // The flag is set even when no locator exists yet, so a later close does
                        // nothing.
                        if (bookId <= 0L || !finalSaved.compareAndSet(false, true)) return@setOnClosedListener
                        val locator = latestLocatorRef.get() ?: return@setOnClosedListener
                        CoroutineScope(Dispatchers.IO).launch {
                            // Pushes the throttle window forward so a position event right after
                            // close does not save again within 3 s.
                            lastSavedAt.set(System.currentTimeMillis())
                            saveReadLocatorProgress(bookId, locator)
                        }
                    }
                    // 查询单词的 CEFR 等级并回传给阅读器
                    .setOnGetWordLevelsListener { wordsArray, callbackId ->
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val lowercasedWords = wordsArray.map { it.lowercase(Locale.ROOT) }
                                // Queries at most 900 lowercased words at a time and joins the
                                // results.
                                val rawWordLevels = lowercasedWords
                                    .chunked(900)
                                    .flatMap { chunk -> db.wordLevelDao().getWordLevels(chunk) }
                                // Groups rows under the lowercased word so each requested casing
                                // can find its rows.
                                val wordLevels = rawWordLevels.groupBy { it.word.lowercase(Locale.ROOT) }
                                
                                val jsonObject = JSONObject()
                                // Keys stay in the caller's casing, so "Apple" and "apple" are two
                                // entries built from the same group. Words with no row or a blank
                                // level are left out of the map.
                                wordsArray.distinct().forEach { w ->
                                    // A row in the caller's casing is preferred, else any row of the word.
                                    val wl = wordLevels[w.lowercase(Locale.ROOT)]?.let { rows -> rows.firstOrNull { it.word == w } ?: rows.first() }
                                    if (wl != null && !wl.cefrLevel.isNullOrBlank()) {
                                        val wObj = JSONObject()
                                        wObj.put("level", wl.cefrLevel)
                                        wObj.put("def", wl.definitionCn ?: "")
                                        wObj.put("pos", wl.partOfSpeech ?: "")
                                        wObj.put("phonetic", wl.phonetic ?: "")
                                        jsonObject.put(w, wObj)
                                    }
                                }
                                
                                // callbackId is echoed back so the reader can match this reply to
                                // its request. If anything above throws, the stack trace is
                                // printed and no broadcast is sent.
                                withContext(Dispatchers.Main) {
                                    val intent = Intent("com.gallelio.action.WORD_LEVELS_READY")
                                    intent.putExtra("callbackId", callbackId)
                                    intent.putExtra("wordMapJson", jsonObject.toString())
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // 获取用户收藏的单词与短语并回传给阅读器
                    .setOnGetSavedVocabulariesListener { callbackId ->
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val vocabs = db.vocabularyDao().getAllVocabulariesDirect()
                                val phrases = db.phraseDao().getAllPhrasesDirect()
                                
                                val jsonObject = JSONObject()
                                vocabs.forEach { v ->
                                    val vObj = JSONObject()
                                    // The Chinese definition is preferred, then the English one,
                                    // then "".
                                    vObj.put("def", v.definitionCn ?: v.definitionEn ?: "")
                                    vObj.put("pos", v.partOfSpeech ?: "")
                                    vObj.put("phonetic", v.phonetic ?: "")
                                    jsonObject.put(v.word.lowercase(Locale.ROOT), vObj)
                                }
                                // Phrases go in after vocabularies under lowercased keys, so a
                                // phrase whose text equals a saved word replaces that word's
                                // entry.
                                phrases.forEach { p ->
                                    val pObj = JSONObject()
                                    pObj.put("def", p.definitionCn ?: p.definitionEn ?: "")
                                    pObj.put("pos", p.partOfSpeech ?: "")
                                    pObj.put("phonetic", p.phonetic ?: "")
                                    jsonObject.put(p.phrase.lowercase(Locale.ROOT), pObj)
                                }
                                
                                withContext(Dispatchers.Main) {
                                    // A receiver must use this action string exactly as spelled,
                                    // mixed casing included.
                                    val intent = Intent("com.gallelio.action.SAVED_VOCABULARies_READY")
                                    intent.putExtra("callbackId", callbackId)
                                    intent.putExtra("vocabMapJson", jsonObject.toString())
                                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // 精读：以 intensive 模式打开 AiLookupActivity
                    .setOnIntensiveReadingListener { text, sentence ->
                        val savedOnlyPrefix = "__saved_phrase__"
                        // A sentence starting with the marker asks for saved-only mode. The marker
                        // is stripped before the sentence is passed on.
                        val isSavedOnly = sentence.startsWith(savedOnlyPrefix)
                        val cleanSentence = if (isSavedOnly) sentence.removePrefix(savedOnlyPrefix) else sentence
                        // The href of the latest position, or null if none has been seen yet.
                        val chapterPath = latestLocatorRef.get()?.href
                        val intent = Intent(this@GalleLioEpubActivity, AiLookupActivity::class.java).apply {
                            putExtra("word", text)
                            putExtra("sentence", cleanSentence)
                            putExtra("bookId", bookId)
                            putExtra("chapterPath", chapterPath)
                            putExtra("mode", "intensive")
                            putExtra("open_saved_only", isSavedOnly)
                        }
                        startActivity(intent)
                    }
                    // 选词：以 word 模式打开 AiLookupActivity
                    .setOnWordSelectedListener { text, sentence ->
                        val chapterPath = latestLocatorRef.get()?.href
                        val intent = Intent(this@GalleLioEpubActivity, AiLookupActivity::class.java).apply {
                            putExtra("word", text)
                            putExtra("sentence", sentence)
                            putExtra("bookId", bookId)
                            putExtra("chapterPath", chapterPath)
                            putExtra("mode", "word")
                        }
                        startActivity(intent)
                    }

                if (savedLocator != null) {
                    // Applied before openBook so the book opens at the saved position.
                    galleLio.setReadLocator(savedLocator)
                }

                OneBookDiag.i(TAG, "openBook bookId=$bookId hasSavedLocator=${savedLocator != null} fileUrlPrefix=${filePath.take(96)}")
                if (bookId > 0L) {
                    // The book id, as a string, is passed only when it is positive.
                    galleLio.openBook(filePath, bookId.toString())
                } else {
                    galleLio.openBook(filePath)
                }
                OneBookDiag.d(TAG, "openBook invoked, finishing launcher activity")
                // Only this launcher closes. The listeners keep the shared atomics and their
                // references to this activity.
                finish()

            } catch (e: Exception) {
                // Any setup or open failure shows the exception message in a toast and closes.
                OneBookDiag.e(TAG, "GalleLio setup/open failed bookId=$bookId", e)
                Toast.makeText(this@GalleLioEpubActivity, "打开失败: ${e.message}", Toast.LENGTH_LONG).show()
                finish()
            }
        }
    }

    private suspend fun loadSavedReadLocator(bookId: Long): ReadLocator? {
        if (bookId <= 0L) return null
        // Returns null for a non-positive id, for no stored progress, or for progress without
        // locator JSON.
        val known = db.readingProgressDao().getProgressByBookId(bookId) ?: return null
        val savedJson = known.locatorJson ?: return null
        return ReadLocator.fromJson(savedJson)
    }

    /**
     * 用 ReadLocator 持久化精准阅读位置 + 同步更新 Book 表的百分比阅读进度。
     */
    private suspend fun saveReadLocatorProgress(bookId: Long, locator: ReadLocator) {
        // Writes the detailed locator row first, then the book's last-read time and, when the
        // chapter count is known, its overall percentage.
        val now = System.currentTimeMillis()
        val progressDao = db.readingProgressDao()
        val book = db.bookDao().getBookById(bookId)
        val existing = progressDao.getProgressByBookId(bookId)

        // The href if it is non-blank, else the stored chapter path, else "/".
        val chapterHref = locator.href?.takeIf { it.isNotBlank() } ?: existing?.chapterPath ?: "/"
        
        val allChapters = db.chapterDao().getChaptersByBookId(bookId)
        // The first chapter that matches wins. A match is an exact path, a stored path ending with
        // "/" and the href, or an href with the stored file name.
        val idx = allChapters.indexOfFirst { 
            // For example, href "Text/ch3.xhtml" matches a stored "OEBPS/Text/ch3.xhtml" by the
            // second rule.
            it.contentPath == chapterHref || 
            it.contentPath.endsWith("/$chapterHref") || 
            chapterHref.substringAfterLast('/') == it.contentPath.substringAfterLast('/') 
        }
        
        // With no matching chapter, the stored index is kept, or 0.
        val chapterIndex = if (idx >= 0) idx else (existing?.chapterIndex ?: 0)
        // The old scroll value is offered as a fallback only when it belongs to the same chapter.
        val fallbackScroll = existing?.takeIf { it.chapterPath == chapterHref }?.scrollPercentage
        val scrollPct = extractLocatorProgress(locator, fallbackScroll)

        progressDao.saveProgress(
            ReadingProgress(
                id = existing?.id ?: 0L,
                bookId = bookId,
                chapterPath = chapterHref,
                chapterIndex = chapterIndex,
                scrollPercentage = scrollPct,
                locatorJson = locator.toJson(),
                updatedAt = now
            )
        )

        db.bookDao().updateLastReadTime(bookId, now)
        // The chapter table's count is preferred, then the book's totalChapters. If both are zero
        // or missing, the percentage is not updated.
        val totalChapters = allChapters.size.takeIf { it > 0 } ?: book?.totalChapters ?: 0
        if (totalChapters > 0) {
            // For example, chapter index 2, scroll 0.5 and 10 chapters give (2 + 0.5) / 10 = 0.25.
            val progress = ((chapterIndex + scrollPct) / totalChapters).coerceIn(0f, 1f)
            db.bookDao().updateReadingProgress(bookId, progress, chapterIndex)
        }
    }

    /**
     * Reads locations.totalProgression, or progression if that is absent, from the locator JSON. A
     * value above 1 is clamped, so 1.2 gives 1.0. A negative, NaN or infinite value, a missing
     * field, or a parse error returns the fallback clamped to 0..1, or 0 if none was given.
     */
    private fun extractLocatorProgress(readLocator: ReadLocator, fallback: Float?): Float {
        val fallbackProgress = fallback?.coerceIn(0f, 1f) ?: 0f
        val json = readLocator.toJson() ?: return fallbackProgress
        return try {
            val def = JSONObject(json)
            val locations = def.optJSONObject("locations") ?: return fallbackProgress
            val percentage = when {
                locations.has("totalProgression") -> locations.optDouble("totalProgression")
                locations.has("progression") -> locations.optDouble("progression")
                else -> null
            }?.toFloat()
            
            if (percentage == null || percentage.isInfinite() || percentage.isNaN() || percentage < 0f) {
                fallbackProgress
            } else {
                percentage.coerceIn(0f, 1f)
            }
        } catch (e: Exception) {
            fallbackProgress
        }
    }

    companion object {
        private const val EXTRA_EPUB_PATH = "extra_epub_path"
        private const val EXTRA_BOOK_ID = "extra_book_id"
        /**
         * Minimum gap between throttled saves from the position listener.
         */
        private const val PROGRESS_SAVE_INTERVAL_MS = 3_000L
        private const val TAG = "FolioLaunch"

        fun start(context: Context, epubPath: String, bookId: Long) {
            OneBookDiag.i(TAG, "GalleLioEpubActivity.start bookId=$bookId path=${epubPath.take(120)} ${OneBookDiag.deviceSummary(context)}")
            context.startActivity(
                Intent(context, GalleLioEpubActivity::class.java)
                    .putExtra(EXTRA_EPUB_PATH, epubPath)
                    .putExtra(EXTRA_BOOK_ID, bookId)
            )
        }
    }
}
