/*
 * Reads subtitle files in WebVTT, SRT or TTML/XML form into lists of SubtitleItem cues, and writes
 * cues back out as WebVTT. parseSubtitle picks a parser by file extension, and each parser numbers
 * its cues from 1. Each parser splits the cue text so that the first line becomes the text and any
 * further lines the translation. All timestamps become milliseconds: parseSrtTime and the clock
 * form of parseTtmlTime both go through parseTime. writeVtt writes the same first-line/translation
 * layout, so a file it writes parses back into the same split.
 */
package com.example.onebook.utils

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

object SubtitleUtils {

    /**
     * Returns an empty list when the file is missing or its extension is not .vtt, .srt, .ttml or
     * .xml. The match ignores case, so "A.SRT" goes to parseSrt.
     */
    fun parseSubtitle(path: String): List<SubtitleItem> {
        val file = File(path)
        if (!file.exists()) return emptyList()

        return when {
            path.endsWith(".vtt", true) -> parseVtt(file)
            path.endsWith(".srt", true) -> parseSrt(file)
            path.endsWith(".ttml", true) || path.endsWith(".xml", true) -> parseTtml(file)
            else -> emptyList()
        }
    }

    /**
     * Collects each <p> element that has a begin attribute. Any exception stops the parse and
     * returns the cues gathered so far, so a malformed document gives a partial list rather than
     * an error.
     */
    private fun parseTtml(file: File): List<SubtitleItem> {
        val items = mutableListOf<SubtitleItem>()
        var idCounter = 1
        try {
            val parser = Xml.newPullParser()
            
            FileInputStream(file).use { 
                parser.setInput(it, null)
                var eventType = parser.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if (parser.name == "p") {
                            val begin = parser.getAttributeValue(null, "begin")
                            val end = parser.getAttributeValue(null, "end")
                            val dur = parser.getAttributeValue(null, "dur")
                            
                            if (begin != null) {
                                val startTime = parseTtmlTime(begin)
                                // The end time comes from end if present, else from begin plus
                                // dur, else from begin plus 2000 ms. For example, begin "1.5s"
                                // with dur "2s" gives 1500 and 3500.
                                val endTime = when {
                                    end != null -> parseTtmlTime(end)
                                    dur != null -> startTime + parseTtmlTime(dur)
                                    else -> startTime + 2000
                                }
                                
                                // The text of p and of its child elements (e.g. <span>), with a
                                // <br/> as a line break. The loop leaves the parser on the closing
                                // tag of p, so the next() below moves past the whole cue.
                                val depth = parser.depth
                                val buffer = StringBuilder()
                                while (parser.next() != XmlPullParser.END_TAG || parser.depth > depth) {
                                    if (parser.eventType == XmlPullParser.TEXT) buffer.append(parser.text)
                                    if (parser.eventType == XmlPullParser.START_TAG && parser.name == "br") buffer.append("\n")
                                }
                                var text = buffer.toString().trim()
                                // Blank cues are dropped without taking an id, so ids stay
                                // consecutive.
                                if (text.isNotBlank()) {
                                    // First line is the text, the remaining lines are the translation.
                                    val lines = text.split("\n")
                                    val content = lines.firstOrNull() ?: ""
                                    val translation = if (lines.size > 1) lines.drop(1).joinToString("\n") else null
                                    
                                    items.add(SubtitleItem(idCounter++, startTime, endTime, content, translation))
                                }
                            }
                        }
                    }
                    eventType = parser.next()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return items
    }

    /**
     * The "ms" check must run before the "s" check, because "250ms" also ends in "s". With the
     * order reversed, replace would leave "250m" and the parse would fail. Values in no handled
     * form, and any parse failure, give 0. For example, "12.345s" gives 12345.
     */
    private fun parseTtmlTime(time: String): Long {
        // Formats: "12.345s", "12345ms", "00:00:12.345"
        try {
            if (time.endsWith("ms")) {
                return time.replace("ms", "").trim().toDouble().toLong()
            }
            if (time.endsWith("s")) {
                return (time.replace("s", "").trim().toDouble() * 1000).toLong()
            }
            if (time.contains(":")) {
                return parseTime(time) // Reuse VTT/SRT parser which handles HH:MM:SS.mmm
            }
        } catch (e: Exception) {
            return 0
        }
        return 0
    }

    /**
     * Any line containing "-->" starts a cue, and the non-blank lines after it form that cue's
     * text. Lines that neither start nor belong to a cue, such as the header or cue identifiers,
     * are passed over.
     */
    private fun parseVtt(file: File): List<SubtitleItem> {
        val lines = file.readLines()
        val items = mutableListOf<SubtitleItem>()
        var i = 0
        var idCounter = 1
        
        // Skip header
        while (i < lines.size) {
            val line = lines[i].trim()
            if (line == "WEBVTT" || line.isEmpty()) {
                i++
                continue
            }
            
            // Look for timing line
            if (line.contains("-->")) {
               // If a time fails to parse, the cue is dropped silently. i still points at the
               // timing line, so the scan goes on from the line after it.
               try {
                   val parts = line.split("-->")
                   val start = parseTime(parts[0].trim())
                   // Cue settings such as "align:start position:0%" may follow the end time.
                   val end = parseTime(parts[1].trim().substringBefore(' '))
                   
                   val textBuffer = StringBuilder()
                   i++
                   while (i < lines.size && lines[i].isNotBlank()) {
                       textBuffer.append(lines[i]).append("\n")
                       i++
                   }
                   
                   val fullText = textBuffer.toString().trim()
                   
                   // Split text and translation if separated by new line
                   val lines = fullText.split("\n")
                   val text = lines.firstOrNull() ?: ""
                   val translation = if (lines.size > 1) lines.drop(1).joinToString("\n") else null
                   
                   items.add(SubtitleItem(idCounter++, start, end, text, translation))
               } catch (e: Exception) {
                   // parsing error
               }
            }
            // After a cue, i sits on the blank line that ended it (or past the end), so this step
            // moves past that line.
            i++
        }
        return items
    }

    /**
     * A line that parses as an integer is taken as the cue index and skipped, and the next line is
     * expected to hold the timing. If that line holds no "-->", both lines are passed over.
     */
    private fun parseSrt(file: File): List<SubtitleItem> {
        val lines = file.readLines()
        val items = mutableListOf<SubtitleItem>()
        var i = 0
        var idCounter = 1
        
        while (i < lines.size) {
            // Skip empty lines
            var line = lines[i].trim()
            if (line.isEmpty()) {
                i++
                continue
            }
            
            // Usually first line is index, we can skip or check
             if (line.toIntOrNull() != null) {
                 // It's likely an index
                 i++
                 if (i >= lines.size) break
             }
             
             val timeLine = lines[i].trim()
             if (timeLine.contains("-->")) {
                 // A cue whose times can't be read is dropped silently, as in parseVtt.
                 try {
                    val parts = timeLine.split("-->")
                    val start = parseSrtTime(parts[0].trim())
                    val end = parseSrtTime(parts[1].trim())
                    
                    val textBuffer = StringBuilder()
                    i++
                    while (i < lines.size && lines[i].isNotBlank()) {
                        textBuffer.append(lines[i]).append("\n")
                        i++
                    }
                    
                    val fullText = textBuffer.toString().trim()
                   val lines = fullText.split("\n")
                   val text = lines.firstOrNull() ?: ""
                   val translation = if (lines.size > 1) lines.drop(1).joinToString("\n") else null
                    
                    items.add(SubtitleItem(idCounter++, start, end, text, translation))
                 } catch (e: Exception) {
                     
                 }
             }
             i++
        }
        return items
    }

    /**
     * Accepts H:M:S or M:S with fractional seconds, and any other count of parts gives 0. For
     * example, "01:02:03.5" gives 3600000 + 120000 + 3500 = 3723500 ms. A non-numeric part throws
     * NumberFormatException, which the callers catch.
     */
    private fun parseTime(timeString: String): Long {
        // Handle 00:00:00.000 or 00:00.000
        val parts = timeString.split(":")
        var h = 0L
        var m = 0L
        var s = 0.0
        
        if (parts.size == 3) {
            h = parts[0].toLong()
            m = parts[1].toLong()
            s = parts[2].toDouble()
        } else if (parts.size == 2) {
            m = parts[0].toLong()
            s = parts[1].toDouble()
        }
        
        return (h * 3600000 + m * 60000 + (s * 1000)).toLong()
    }
    
    /**
     * For example, "00:00:01,250" becomes "00:00:01.250" and then 1250.
     */
    private fun parseSrtTime(timeString: String): Long {
        // SRT uses comma for decimals: 00:00:00,000
        return parseTime(timeString.replace(',', '.'))
    }

    /**
     * Overwrites the file at path. Each cue is written as a timing line, the text, the translation
     * if present, and a blank line. Cue ids are not written, and IOException reaches the caller.
     */
    @Throws(IOException::class)
    fun writeVtt(path: String, items: List<SubtitleItem>) {
        val file = File(path)
        file.bufferedWriter().use { out ->
            out.write("WEBVTT\n\n")
            items.forEach { item ->
                val start = formatVttTime(item.startTime)
                val end = formatVttTime(item.endTime)
                out.write("$start --> $end\n")
                out.write("${item.text}\n")
                if (item.translation != null) {
                    out.write("${item.translation}\n")
                }
                out.write("\n")
            }
        }
    }

    /**
     * Hours are not wrapped, so 90000000 ms gives "25:00:00.000". For example, 3723500 ms gives
     * "01:02:03.500".
     */
    private fun formatVttTime(ms: Long): String {
        val hours = TimeUnit.MILLISECONDS.toHours(ms)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60
        val seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60
        val millis = ms % 1000
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis)
    }
}
