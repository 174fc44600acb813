package com.example.onebook.utils

import android.util.Log
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.Chapter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile
import javax.inject.Inject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Extracts an EPUB into outputDir and builds a Book and its chapters from the package document
 * that META-INF/container.xml names.
 */
class EpubParser @Inject constructor() {

    fun parse(epubFile: File, outputDir: File): Pair<Book, List<Chapter>> {
        Log.d("EpubParser", "Starting parse for ${epubFile.name}, size: ${epubFile.length()}")
        val startTime = System.currentTimeMillis()
        
        // 1. Unzip
        unzip(epubFile, outputDir)
        Log.d("EpubParser", "Unzip completed in ${System.currentTimeMillis() - startTime}ms")

        // 2. Find OPF file
        val containerXml = File(outputDir, "META-INF/container.xml")
        val opfPath = getOpfPath(containerXml)
        val opfFile = File(outputDir, opfPath)
        // A package document outside the extracted book fails the import
        if (!opfFile.canonicalPath.startsWith(outputDir.canonicalPath + File.separator)) {
            throw IOException("Package document outside the book: $opfPath")
        }
        Log.d("EpubParser", "OPF file found at: $opfPath")

        // 3. Parse OPF
        return parseOpf(opfFile, outputDir.absolutePath, epubFile.absolutePath)
    }

    private fun unzip(zipFile: File, targetDir: File) {
        Log.d("EpubParser", "Unzipping to ${targetDir.absolutePath}")
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }
        // The trailing separator stops a sibling such as "books2" from passing the prefix test for
        // "books". Entries that resolve outside the root, for example through "..", are skipped
        // without error.
        val targetRoot = targetDir.canonicalPath + File.separator
        ZipFile(zipFile).use { zip ->
            var count = 0
            val total = zip.size()
            zip.entries().asSequence().forEach { entry ->
                count++
                if (count % 100 == 0) {
                    Log.d("EpubParser", "Unzipping entry $count/$total: ${entry.name}")
                }
                val file = File(targetDir, entry.name)
                // Skip entries that would resolve outside the target directory
                if (!file.canonicalPath.startsWith(targetRoot)) {
                    return@forEach
                }
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // Archives may leave out directory entries, so the parent directories are
                    // created before each file is written.
                    file.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }

    private fun getOpfPath(containerXml: File): String {
        val doc = Jsoup.parse(containerXml, "UTF-8", "", Parser.xmlParser())
        // If there are several rootfile entries, the first one with a full-path attribute is used.
        // The path is then resolved against outputDir.
        return doc.select("rootfile").attr("full-path")
    }

    private fun parseOpf(opfFile: File, bookDir: String, originalPath: String): Pair<Book, List<Chapter>> {
        Log.d("EpubParser", "Starting parseOpf")
        // Cover, chapter and SMIL hrefs are kept only when they resolve inside the extracted book
        val bookRoot = File(bookDir).canonicalPath + File.separator
        val doc = Jsoup.parse(opfFile, "UTF-8", "", Parser.xmlParser())
        
        val metadata = doc.select("metadata")
        val manifest = doc.select("manifest > item")
        val spine = doc.select("spine > itemref")

        // "dc|title" is Jsoup's namespace syntax, and the unprefixed selector handles OPFs with no
        // dc prefix. Several matches are joined with spaces, so two creators "A" and "B" become "A
        // B".
        val title = metadata.select("dc|title").text().ifEmpty { metadata.select("title").text() }.ifEmpty { opfFile.parentFile?.name ?: "Unknown Title" }
        val author = metadata.select("dc|creator").text().ifEmpty { metadata.select("creator").text() }.ifEmpty { "Unknown Author" }
        
        Log.d("EpubParser", "Metadata parsed: Title=$title, Author=$author")

        // Cover
        var coverPath: String? = null
        val coverId = metadata.select("meta[name=cover]").attr("content").ifEmpty {
            // This falls back to the EPUB 3 cover-image property. In Jsoup "~=" is a regex match,
            // so any properties value that contains "cover-image" qualifies.
            manifest.select("item[properties~=cover-image]").first()?.attr("id")
        }
        if (!coverId.isNullOrEmpty()) {
            val coverItem = manifest.select("item[id=$coverId]").attr("href")
            if (coverItem.isNotEmpty()) {
                // Manifest hrefs are relative to the OPF's directory, not the extraction root. The
                // cover is kept only if that file exists inside the book.
                val coverFile = File(opfFile.parentFile, coverItem)
                if (coverFile.exists() && coverFile.canonicalPath.startsWith(bookRoot)) {
                    coverPath = coverFile.absolutePath
                }
            }
        }

        val book = Book(
            title = title,
            author = author,
            coverPath = coverPath,
            filePath = originalPath
        )

        val chapters = mutableListOf<Chapter>()
        val totalSpineItems = spine.size
        Log.d("EpubParser", "Processing spine with $totalSpineItems items")
        
        // Simple order-based chapters
        spine.forEachIndexed { index, item ->
            if (index % 50 == 0) {
                Log.d("EpubParser", "Processing chapter $index/$totalSpineItems")
            }
            val idref = item.attr("idref")
            if (idref.isNotEmpty()) {
                val manifestItem = manifest.select("item[id=$idref]").first()
                val href = manifestItem?.attr("href")
                if (!href.isNullOrEmpty()) {
                    val chapterFile = File(opfFile.parentFile, href)
                    
                    // Handle Media Overlay (SMIL)
                    var smilPath: String? = null
                    val mediaOverlayId = manifestItem?.attr("media-overlay")
                    // A media overlay is recorded only when its SMIL file is on disk inside the
                    // book. Otherwise the chapter is still added, with no SMIL path.
                    if (!mediaOverlayId.isNullOrEmpty()) {
                        val smilItem = manifest.select("item[id=$mediaOverlayId]").first()
                        val smilHref = smilItem?.attr("href")
                        if (!smilHref.isNullOrEmpty()) {
                            val smilFile = File(opfFile.parentFile, smilHref)
                            if (smilFile.exists() && smilFile.canonicalPath.startsWith(bookRoot)) {
                                smilPath = smilFile.absolutePath
                            }
                        }
                    }

                    // Skip attribution/empty pages and files outside the book
                    if (chapterFile.exists() && chapterFile.canonicalPath.startsWith(bookRoot) && !isContentEmpty(chapterFile)) {
                        chapters.add(Chapter(
                            bookId = 0,
                            title = "Chapter ${index + 1}",
                            filePath = chapterFile.absolutePath,
                            chapterOrder = index,
                            byteLength = chapterFile.length(),
                            smilPath = smilPath
                        ))
                    }
                }
            }
        }
        
        Log.d("EpubParser", "ParseOpf completed. Found ${chapters.size} chapters.")
        // totalChapters counts only the chapters that passed the filter, not every spine item.
        return Pair(book.copy(totalChapters = chapters.size), chapters)
    }

    private fun isContentEmpty(file: File): Boolean {
        try {
            val doc = Jsoup.parse(file, "UTF-8")
            val text = doc.body().text().trim()
            
            // Check for visual elements (images, svgs, etc.)
            val hasVisuals = doc.select("img, svg, image, video, audio, object, embed, iframe").isNotEmpty()
            
            // Only treat as empty if BOTH text is empty AND no visuals are found
            // Some pages might be valid image-only chapters.
            return text.isBlank() && !hasVisuals
        } catch (e: Exception) {
            // If parsing fails, don't filter the file out as empty.
            return false
        }
    }
}
