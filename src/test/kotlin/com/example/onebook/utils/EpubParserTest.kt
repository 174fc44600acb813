/*
 * Parses EPUBs with EpubParser. The first test copies the bundled test.epub asset into filesDir
 * and checks the metadata, the spine-ordered chapters and the extracted cover. Through SmilParser,
 * it also checks the timed text-to-audio points of chapter 1. The second test builds a zip whose
 * entries and hrefs climb out of the output folder with "..". Nothing may land outside that
 * folder, such hrefs yield neither cover nor chapter, and a whitespace-only page is dropped. A
 * container pointing at a package document outside the book must throw IOException.
 */
package com.example.onebook.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class EpubParserTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun demoBookGivesChaptersInSpineOrderCoverAndSmilLinkedAudio() {
        // As BookshelfViewModel.importBook: the stored copy and filesDir/books/<ts>
        val epub = File(context.filesDir, "imported_books/demo.epub").apply { parentFile!!.mkdirs() }
        context.assets.open("test.epub").use { input -> epub.outputStream().use { input.copyTo(it) } }
        // The second argument is the folder the book unpacks into; parse returns the book and its
        // chapters as a pair.
        val (book, chapters) = EpubParser().parse(epub, File(context.filesDir, "books/1"))

        assertEquals("A Small Demo Book", book.title)
        assertEquals("OneBook", book.author)
        // filePath keeps the .epub itself, not the unpacked folder.
        assertEquals(epub.absolutePath, book.filePath)
        assertEquals(3, book.totalChapters)
        assertTrue(book.coverPath!!.endsWith("OEBPS/cover.png") && File(book.coverPath!!).exists())
        assertEquals(listOf("Chapter 1", "Chapter 2", "Chapter 3"), chapters.map { it.title })
        assertEquals(listOf(0, 1, 2), chapters.map { it.chapterOrder })
        assertEquals(listOf("chapter1.xhtml", "chapter2.xhtml", "chapter3.xhtml"), chapters.map { File(it.contentPath).name })
        // byteLength must equal the unpacked chapter file's size and be positive.
        assertTrue(chapters.all { File(it.filePath).length() == it.byteLength && it.byteLength > 0 })
        assertNull(chapters[1].smilPath)
        assertNull(chapters[2].smilPath)

        val points = SmilParser().parse(File(chapters[0].smilPath!!))
        assertEquals(listOf("c1s1", "c1s2", "c1s3", "c1s4"), points.map { it.textId })
        // Points are contiguous: each endMs is the next startMs, so c1s2 runs from 3155 to 7493
        // ms.
        assertEquals(listOf(0L, 3155L, 7493L, 11812L), points.map { it.startMs })
        assertEquals(listOf(3155L, 7493L, 11812L, 15095L), points.map { it.endMs })
        // audioPath is resolved to the unpacked MP3 under OEBPS/audio.
        assertTrue(points.all { it.audioPath.endsWith("OEBPS/audio/chapter1.mp3") && File(it.audioPath).exists() })
    }

    @Test
    fun entriesEscapingTheTargetAreSkippedAndEmptyPagesDropped() {
        // files of the app beside the book's folder, which hrefs with ".." name
        File(context.filesDir, "notes.xhtml").writeText("<html><body><p>Private</p></body></html>")
        File(context.filesDir, "avatar.png").writeBytes(byteArrayOf(1, 2))
        val epub = File(context.cacheDir, "crafted.epub")
        // Each call rewrites crafted.epub with a container pointing at opfPath.
        fun zip(opfPath: String) = ZipOutputStream(epub.outputStream()).use { zip ->
            fun put(name: String, text: String) {
                zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry()
            }
            put("META-INF/container.xml", """<container><rootfiles><rootfile full-path="$opfPath"/></rootfiles></container>""")
            // The cover meta names item c, whose href climbs out of the book; the spine lists a, b
            // and n.
            put("content.opf", """<package><metadata><title>T</title><meta name="cover" content="c"/></metadata><manifest>
                <item id="a" href="blank.xhtml"/><item id="b" href="text.xhtml"/><item id="n" href="../notes.xhtml"/>
                <item id="c" href="../avatar.png"/></manifest>
                <spine><itemref idref="a"/><itemref idref="b"/><itemref idref="n"/></spine></package>""")
            put("blank.xhtml", "<html><body> </body></html>")
            put("text.xhtml", "<html><body><p>Hello</p></body></html>")
            // Unpacked by name, this entry would land at filesDir/books1-escaped.txt, next to the
            // books1 output folder.
            put("../books1-escaped.txt", "x")
        }
        zip("content.opf")
        val out = File(context.filesDir, "books1")
        val (book, chapters) = EpubParser().parse(epub, out)

        assertFalse(File(context.filesDir, "books1-escaped.txt").exists())
        assertEquals("T", book.title)
        assertNull(book.coverPath)
        // blank.xhtml holds only whitespace and notes.xhtml lies outside the book, so only
        // text.xhtml is left.
        assertEquals(listOf("text.xhtml"), chapters.map { File(it.filePath).name })
        // chapterOrder stays 1, the page's spine index, rather than being renumbered from 0.
        assertEquals(1, chapters.single().chapterOrder)
        // a container naming a package document outside the book fails the import
        File(context.filesDir, "outside.opf").writeText("<package><metadata><title>Outside</title></metadata></package>")
        zip("../outside.opf")
        assertThrows(IOException::class.java) { EpubParser().parse(epub, File(context.filesDir, "books2")) }
    }
}
