/*
 * Supplies the bookshelf screen with the stored books from the database, with in-progress imports
 * placed ahead of them, and runs imports, deletions, library wipes and per-book statistics on the
 * IO dispatcher. An import first adds a placeholder Book to _importingBooks and raises its
 * importProgress while the file is copied and parsed. It then writes the real rows and removes the
 * placeholder, so the database flow shows the stored book in its place. On creation the view model
 * checks the book count, and when the library is empty and a bundled EPUB asset exists, it imports
 * that asset through the same path. The statistics methods read chapter HTML files and the
 * word-level and reading-day tables, and return plain data classes.
 */
package com.example.onebook.ui.viewmodel

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.BookDao
import com.example.onebook.data.local.dao.BookReadingDayDao
import com.example.onebook.data.local.dao.ChapterDao
import com.example.onebook.data.local.dao.IntensiveReadingDao
import com.example.onebook.data.local.dao.WordLevelDao
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.utils.EpubParser
import com.example.onebook.utils.ImportFileNames
import com.example.onebook.utils.StopWords
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import java.util.concurrent.atomic.AtomicLong

/**
 * Hilt supplies the DAOs, the parser and the application context, which is used for assets,
 * filesDir, cacheDir and the content resolver.
 */
@HiltViewModel
class BookshelfViewModel @Inject constructor(
    private val bookDao: BookDao,
    private val chapterDao: ChapterDao,
    private val intensiveReadingDao: IntensiveReadingDao,
    private val wordLevelDao: WordLevelDao,
    private val bookReadingDayDao: BookReadingDayDao,
    private val epubParser: EpubParser,
    @ApplicationContext private val context: Context
) : ViewModel() {

    // Track importing books (non-persisted)
    private val _importingBooks = MutableStateFlow<List<Book>>(emptyList())
    // Placeholder ids, one each, also for imports started in the same millisecond
    private val placeholderIds = AtomicLong(-System.currentTimeMillis())

    /**
     * Stays false until the books flow first emits. That first emission needs both the database
     * flow and _importingBooks to have produced a value, because combine waits for each source.
     */
    private val _booksReady = MutableStateFlow(false)
    val booksReady: StateFlow<Boolean> = _booksReady

    // Declared before books, whose eagerly started flow can write it while the view model is built
    private val _debugStatus = MutableStateFlow("Initializing...")
    /**
     * Several writers share this text: refreshLibraryStatus, every emission of books and every
     * finished import. Whichever writes last wins.
     */
    val debugStatus: StateFlow<String> = _debugStatus

    // Combine database books with importing books
    val books: StateFlow<List<Book>> = bookDao.getAllBooks()
        .combine(_importingBooks) { dbBooks, importingBooks ->
            importingBooks + dbBooks // Put importing books at the top
        }
        .onEach { books ->
            Log.d("BookshelfViewModel", "Books flow emitted: ${books.size} books")
            books.forEach { book ->
                Log.d("BookshelfViewModel", "Book: ${book.title}, isArchived: ${book.isArchived}, importing: ${book.isImporting}")
            }
            _debugStatus.value = "Flow emitted ${books.size} items"
            // Set on every emission, but only the first change has an effect.
            _booksReady.value = true
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )

    /**
     * Both calls launch their own coroutines, so the count check and the demo import run
     * concurrently rather than in sequence.
     */
    init {
        refreshLibraryStatus()
        checkAndImportDemoBook()
    }

    /**
     * Only the demo asset is imported, and only into a library that has zero rows.
     */
    private fun checkAndImportDemoBook() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Check if DB is empty
                val count = bookDao.getBookCount()
                // Any stored book, archived or not, stops the demo import.
                if (count > 0) return@launch

                // Check if test.epub exists in assets
                val assetManager = context.assets
                // list("") lists the root of the assets folder, and a null result counts as
                // absent.
                val assets = assetManager.list("")
                if (assets?.contains("test.epub") == true) {
                    Log.d("BookshelfViewModel", "Found test.epub in assets, preparing to import...")
                    
                    // Copy to cache so it can be imported like a regular file
                    val cacheFile = File(context.cacheDir, "test.epub")
                    // Each run overwrites any earlier copy in the cache.
                    assetManager.open("test.epub").use { input ->
                        FileOutputStream(cacheFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    
                    // Reuse the existing importBook logic
                    val fileUri = Uri.fromFile(cacheFile)
                    
                    // Pass explicit MIME type so importBook parses it as EPUB
                    importBook(fileUri, "application/epub+zip")
                }
            } catch (e: Exception) {
                // Only failures up to the point importBook is called land here, because importBook
                // catches its own failures inside its coroutine.
                Log.e("BookshelfViewModel", "Failed to import demo book", e)
            }
        }
    }

    /**
     * totalMs comes from a separate sum query, and byDate maps each reading-day row's date to its
     * duration.
     */
    data class BookReadingStatsUi(
        val totalMs: Long,
        val byDate: Map<String, Long>
    )

    /**
     * Counts characters and filtered English words across the book's chapter files, then sorts the
     * distinct words into level buckets using the word-level table.
     */
    suspend fun analyzeBookStats(bookId: Long): BookAnalysisStats = withContext(Dispatchers.IO) {
        val chapters = chapterDao.getChaptersByBookId(bookId)
        /**
         * These are six CEFR levels plus a final bucket that also receives every word the table
         * does not know.
         */
        val levels = listOf("A1", "A2", "B1", "B2", "C1", "C2", "未分级")
        /**
         * A book without chapters still gets every key, with zero counts and zero ratios.
         */
        if (chapters.isEmpty()) {
            return@withContext BookAnalysisStats(
                characterCount = 0,
                wordCount = 0,
                uniqueWordCount = 0,
                levelCounts = levels.associateWith { 0 },
                levelRatios = levels.associateWith { 0f }
            )
        }

        var characterCount = 0
        var wordCount = 0
        val uniqueWordSet = linkedSetOf<String>()

        chapters.forEach { chapter ->
            val file = if (chapter.contentPath.startsWith("/")) File(chapter.contentPath)
            else File(context.filesDir, "books/$bookId/${chapter.contentPath}")
            // Missing chapter files are skipped without any error.
            if (!file.exists()) return@forEach
            // Errors are swallowed, so a chapter that fails to parse adds nothing after the
            // failing step but keeps any counts already added.
            runCatching {
                val raw = Jsoup.parse(file, "UTF-8").text()
                // Soft hyphens, zero-width characters, the word joiner and the BOM are removed so
                // they neither count as characters nor split words.
                val text = raw.replace(Regex("[\u00AD\u200B\u200C\u200D\u2060\uFEFF]"), "")
                // All whitespace is excluded from the character count, so "Hi there" counts 7.
                characterCount += text.replace("\\s+".toRegex(), "").length
                // Tokens are ASCII letter runs that may contain inner apostrophes. For example, "a
                // dog's life" yields "a", "dog's" and "life"; "a" is dropped for its length, and
                // the other two stay unless StopWords lists them.
                val wordsInChapter = Regex("[a-zA-Z]+(?:['’][a-zA-Z]+)*")
                    .findAll(text)
                    .map { it.value.lowercase() }
                    .filter { it.length > 1 && !StopWords.isStopWord(it) }
                    .toList()
                // wordCount includes repeats, while the set keeps only the first occurrence of
                // each word, in order.
                wordCount += wordsInChapter.size
                uniqueWordSet.addAll(wordsInChapter)
            }
        }

        val uniqueWords = uniqueWordSet.toList()
        val mappedLevels = mutableListOf<WordLevel>()
        /**
         * Looks up at most 900 words per DAO call.
         */
        uniqueWords.chunked(900).forEach { chunk ->
            mappedLevels.addAll(wordLevelDao.getWordLevels(chunk))
        }

        val levelCounts = mutableMapOf(
            "A1" to 0, "A2" to 0, "B1" to 0, "B2" to 0, "C1" to 0, "C2" to 0, "未分级" to 0
        )
        /**
         * Only rows whose trimmed, upper-cased level matches one of the map's keys are counted.
         * Rows with any other level are still counted as matched below, but they fall into no
         * bucket.
         */
        mappedLevels.forEach {
            val level = it.cefrLevel?.uppercase()?.trim()
            if (level != null && levelCounts.containsKey(level)) {
                levelCounts[level] = (levelCounts[level] ?: 0) + 1
            }
        }
        val matchedLevelWords = mappedLevels.size
        /**
         * Example: 100 unique words, 80 returned rows and 75 recognised levels give 20 extra in
         * the last bucket. The 5 rows with other levels are counted nowhere, so the buckets sum to
         * 95.
         */
        val unmatchedWordCount = (uniqueWords.size - matchedLevelWords).coerceAtLeast(0)
        levelCounts["未分级"] = (levelCounts["未分级"] ?: 0) + unmatchedWordCount

        /**
         * Ratios are per unique word, so 20 of 100 gives 0.2. The floor of 1 keeps an empty word
         * set at 0 instead of dividing by zero.
         */
        val denominator = uniqueWords.size.coerceAtLeast(1)
        val levelRatios = levelCounts.mapValues { (_, count) -> count.toFloat() / denominator.toFloat() }
        BookAnalysisStats(
            characterCount = characterCount,
            wordCount = wordCount,
            uniqueWordCount = uniqueWords.size,
            levelCounts = levelCounts,
            levelRatios = levelRatios
        )
    }

    /**
     * levelCounts and levelRatios share the same seven level keys.
     */
    data class BookAnalysisStats(
        val characterCount: Int,
        val wordCount: Int,
        val uniqueWordCount: Int,
        val levelCounts: Map<String, Int>,
        val levelRatios: Map<String, Float>
    )

    /**
     * The total comes from the sum query rather than from byDate, and a null sum (no rows) becomes
     * 0. If two rows share a date, associate keeps the later one.
     */
    suspend fun loadBookReadingStats(bookId: Long): BookReadingStatsUi = withContext(Dispatchers.IO) {
        val rows = bookReadingDayDao.getDaysForBook(bookId)
        val byDate = rows.associate { it.date to it.durationMs }
        val total = bookReadingDayDao.sumDurationForBook(bookId) ?: 0L
        BookReadingStatsUi(totalMs = total, byDate = byDate)
    }

    /**
     * Only refreshes the debug text; the books list updates through its own flow.
     */
    fun refreshLibraryStatus() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val count = bookDao.getBookCount()
                _debugStatus.value = "DB Count: $count"
                Log.d("BookshelfViewModel", "DB Count checked: $count")
            } catch (e: Exception) {
                _debugStatus.value = "DB Error: ${e.message}"
                Log.e("BookshelfViewModel", "DB Error", e)
            }
        }
    }

    /**
     * onComplete runs as soon as the placeholder is shown, before any copying. onError is called
     * from the IO coroutine when a step throws.
     */
    fun importBook(
        uri: Uri, 
        mimeType: String? = null,
        onComplete: () -> Unit = {},
        onError: (Throwable) -> Unit = {}
    ) {
        // Falls back to a time-based name when the URI yields no name.
        val fileName = getFileName(uri) ?: "imported_${System.currentTimeMillis()}"
        // Takes the current value and moves the counter down, so imports started in the same
        // millisecond still get different ids.
        val tempId = placeholderIds.getAndDecrement()
        
        // 1. Show immediately with placeholder
        val importingBook = Book(
            tempId,
            fileName.substringBeforeLast("."),
            "正在导入...",
            null,
            "",
            0,
            0,
            0,
            0f,
            System.currentTimeMillis(),
            false,
            true,
            0
        )
        // The placeholder is only a list entry held in memory, never a database row.
        _importingBooks.update { it + importingBook }
        
        onComplete()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                Log.d("BookshelfViewModel", "Starting import for URI: $uri, MIME: $mimeType")
                updateImportProgress(tempId, 5)
                
                // 2. Copy to internal storage (filesDir/imported_books/)
                
                // Determine extension based on mime type if filename lacks it
                var finalFileName = fileName
                // The extension is added only for an explicit EPUB MIME type, so the EPUB check
                // further down also matches by name.
                if (mimeType == "application/epub+zip" && !finalFileName.endsWith(".epub", ignoreCase = true)) {
                    finalFileName += ".epub"
                }
                
                Log.d("BookshelfViewModel", "File name: $finalFileName")

                val importedDir = File(context.filesDir, "imported_books")
                if (!importedDir.exists()) {
                    importedDir.mkdirs()
                }
                
                // The stored name is derived from the display name, and the display name is used
                // for titles.
                val storeName = ImportFileNames.safeStoredImportFileName(finalFileName, mimeType)
                val destFile = File(importedDir, storeName)
                
                Log.d("BookshelfViewModel", "Stored as: $storeName (from display name: $finalFileName)")

                // Progress steps are fixed points (5, 10, 50, 60, 90, 100), with the copy filling
                // the 10 to 50 range.
                updateImportProgress(tempId, 10)

                context.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(destFile).use { output ->
                        val byteArray = ByteArray(8192)
                        var totalBytesRead = 0L
                        // -1 marks an unknown size, and then the copy reports no progress until it
                        // ends.
                        val fileSize = try {
                            context.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
                        } catch (e: Exception) {
                            -1L
                        }

                        var bytes = input.read(byteArray)
                        while (bytes >= 0) {
                            output.write(byteArray, 0, bytes)
                            totalBytesRead += bytes
                            
                            // Example: with 5 MB of a 10 MB file read, progress is 10 + 0.5 × 40 =
                            // 30. Rounding at the end of the file is capped at 50.
                            if (fileSize > 0) {
                                // Map read progress from 10% to 50%
                                val progress = 10 + ((totalBytesRead.toFloat() / fileSize) * 40).toInt()
                                updateImportProgress(tempId, progress.coerceAtMost(50))
                            }
                            bytes = input.read(byteArray)
                        }
                    }
                }
                
                updateImportProgress(tempId, 50)

                // Parse and save to DB on IO thread
                if (finalFileName.endsWith(".epub", ignoreCase = true) || mimeType == "application/epub+zip") {
                    Log.d("BookshelfViewModel", "Parsing EPUB...")
                    
                    // We parse from the permanent destFile, into a folder of this import's own
                    // (imports started together would share one named by the time)
                    val outputDir = File(context.filesDir, "books/${-tempId}")
                    
                    updateImportProgress(tempId, 60)
                    // The parser reads the stored copy and unpacks it into outputDir. Its book and
                    // chapters are saved only after it returns.
                    val (book, chapters) = epubParser.parse(destFile, outputDir)
                    
                    updateImportProgress(tempId, 90)
                    
                    // NonCancellable lets both inserts finish even if viewModelScope is cancelled
                    // between them. Each chapter is given the id the book insert returned.
                    withContext(NonCancellable) {
                        val bookId = bookDao.insertBook(book)
                        val chaptersWithBookId = chapters.map { it.copy(bookId = bookId) }
                        chapterDao.insertChapters(chaptersWithBookId)
                    }
                } else {
                    // Files that are not EPUB are stored as a single book row that points at the
                    // copied file, with no chapters.
                    withContext(NonCancellable) {
                        // filePath is the absolute path to the imported file
                        bookDao.insertBook(
                            Book(
                                title = finalFileName.substringBeforeLast("."),
                                author = "Unknown",
                                coverPath = null,
                                filePath = destFile.absolutePath
                            )
                        )
                    }
                }

                updateImportProgress(tempId, 100)
                // Holds the finished placeholder at 100% before it disappears.
                delay(500) // Visual feedback delay

                // 3. Remove temp item (DB flow will bring the real one)
                _importingBooks.update { list -> list.filter { it.id != tempId } }
                // Refreshes the debug count after the new row exists.
                refreshLibraryStatus()
            } catch (e: Exception) {
                Log.e("BookshelfViewModel", "Import failed", e)
                // The callback runs before the placeholder is removed. The copied file and any
                // partly unpacked folder are left in place.
                onError(e)
                // Remove temp item on failure
                _importingBooks.update { list -> list.filter { it.id != tempId } }
            }
        }
    }
    
    /**
     * Imports the .epub files found under the shared Download and Documents folders and the app's
     * external files folder. A file with the same bytes as a stored book's copy is skipped.
     */
    fun scanStorageBooks() {
        viewModelScope.launch(Dispatchers.IO) {
            // The stored-file list is taken from one snapshot of the database. Only paths that
            // currently exist as regular files take part in the comparison.
            val stored = bookDao.getAllBooks().first().map { File(it.filePath) }.filter { it.isFile }
            listOfNotNull(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                context.getExternalFilesDir(null)
            ).flatMap { dir -> dir.walkTopDown().filter { it.isFile && it.extension.equals("epub", ignoreCase = true) }.toList() }
                .filter { found -> stored.none { it.length() == found.length() && it.readBytes().contentEquals(found.readBytes()) } }
                .forEach { importBook(Uri.fromFile(it), "application/epub+zip") }
        }
    }

    /**
     * Changes only the matching placeholder. Once that placeholder is removed, the call does
     * nothing.
     */
    private fun updateImportProgress(id: Long, progress: Int) {
        _importingBooks.update { list ->
            list.map { if (it.id == id) it.copy(importProgress = progress) else it }
        }
    }

    fun deleteBook(book: Book) {
        viewModelScope.launch(Dispatchers.IO) {
            // The chapter rows go with the book's row, so their paths are read before it. The row
            // is removed first. Failures while deleting files are only printed and do not undo it.
            val chapters = chapterDao.getChaptersByBookId(book.id)
            bookDao.deleteBook(book)
            // The unpack folder is found by walking up from each chapter path, then the cover
            // path, to the first ancestor whose parent is filesDir/books. For example,
            // books/42/OEBPS/ch1.html gives books/42.
            try {
                // Delete the imported/epub file
                if (book.filePath.isNotEmpty()) {
                    val file = File(book.filePath)
                    if (file.exists()) {
                        // A stored path may be a folder, which is removed with everything in it.
                        if (file.isDirectory) {
                            file.deleteRecursively()
                        } else {
                            file.delete()
                        }
                    }
                }
                // Delete the folder under filesDir/books that the EPUB was unpacked into
                val booksDir = File(context.filesDir, "books")
                (chapters.map { it.filePath } + listOfNotNull(book.coverPath))
                    .firstNotNullOfOrNull { path -> generateSequence(File(path)) { it.parentFile }.firstOrNull { it.parentFile == booksDir } }
                    ?.deleteRecursively()
                // Delete the cover if it lives in app storage
                if (book.coverPath != null && book.coverPath.isNotEmpty()) {
                    val cover = File(book.coverPath)
                    // Covers outside filesDir are left alone. A cover already removed with the
                    // unpack folder fails exists() and is skipped.
                    if (cover.exists() && cover.absolutePath.contains(context.filesDir.absolutePath)) {
                        cover.delete()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Removes all book and intensive-reading rows, then both storage folders. The cached demo copy
     * and any import placeholders are left as they are.
     */
    fun clearLibrary() {
        viewModelScope.launch(Dispatchers.IO) {
            bookDao.deleteAllBooks()
            intensiveReadingDao.deleteAllReadings()
            try {
                // Delete all extracted books
                val booksDir = File(context.filesDir, "books")
                if (booksDir.exists()) {
                    booksDir.deleteRecursively()
                }
                // Delete all imported files
                val importDir = File(context.filesDir, "imported_books")
                if (importDir.exists()) {
                    importDir.deleteRecursively()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uses the provider's display name for content URIs, and otherwise the last path segment. For
     * example, a file URI ending in /cache/test.epub gives "test.epub".
     */
    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        if (uri.scheme == "content") {
            val cursor = context.contentResolver.query(uri, null, null, null, null)
            cursor?.use {
                if (it.moveToFirst()) {
                    val index = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index != -1) {
                        result = it.getString(index)
                    }
                }
            }
        }
        // Also covers a content query that returned no row or had no name column.
        if (result == null) {
            result = uri.path
            val cut = result?.lastIndexOf('/')
            // Without a slash, cut is -1 and the whole path is kept as the name.
            if (cut != -1 && cut != null) {
                result = result?.substring(cut + 1)
            }
        }
        return result
    }
}
