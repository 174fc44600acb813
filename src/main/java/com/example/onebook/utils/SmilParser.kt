/*
 * Reads a SMIL file and turns each par element that pairs a text fragment with an audio clip into
 * a SyncPoint. Jsoup's XML parser reads the file, and only the first text and first audio child of
 * each par are used. The fragment id after '#' is kept, and the audio src is resolved against the
 * SMIL file's own directory. clipBegin and clipEnd are converted to milliseconds by parseTime, and
 * any failure while parsing returns the points gathered so far.
 */
package com.example.onebook.utils

import android.net.Uri
import java.io.File
import javax.inject.Inject
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

class SmilParser @Inject constructor() {

    fun parse(smilFile: File): List<SyncPoint> {
        val syncPoints = mutableListOf<SyncPoint>()
        // A missing file yields an empty list rather than an exception.
        if (!smilFile.exists()) return syncPoints

        try {
            val doc = Jsoup.parse(smilFile, "UTF-8", "", Parser.xmlParser())

            // 查找所有的 <par> 节点
            val pars = doc.select("par")

            for (par in pars) {
                // 在每个 par 中找 text 和 audio
                val textTag = par.select("text").first()
                val audioTag = par.select("audio").first()

                // A par lacking either child is skipped without notice.
                if (textTag != null && audioTag != null) {
                    val textSrc = textTag.attr("src") // 例如 "chapter1.html#h_1"
                    var audioSrc = audioTag.attr("src") // 注意：这里可能已经是 URL Encoded，需要 Decode

                    // 尝试解码 URL (防止出现 %20 等)；"+" 在路径中不是空格
                    try {
                        audioSrc = Uri.decode(audioSrc)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val clipBegin = audioTag.attr("clipBegin") // 例如 "0:00:05.334"
                    val clipEnd = audioTag.attr("clipEnd")

                    // 处理 Text ID: 提取 "#" 后面的部分
                    val textId = if (textSrc.contains("#")) {
                        textSrc.substringAfter("#")
                    } else ""

                    // Entries whose src has no '#', or whose audio src is empty, are dropped.
                    if (textId.isNotEmpty() && audioSrc.isNotEmpty()) {
                        // 构建音频文件对象 (相对于 SMIL 文件所在目录)
                        val audioFile = File(smilFile.parentFile, audioSrc)

                        syncPoints.add(
                            SyncPoint(
                                textId = textId,
                                audioPath = audioFile.absolutePath,
                                startMs = parseTime(clipBegin),
                                endMs = parseTime(clipEnd)
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // An exception stops the loop, so points after the failing element are lost while
            // earlier ones are still returned.
            e.printStackTrace()
        }

        return syncPoints
    }

    // 解析各种格式的时间 (0:00:01.200, 1.200s, 1200ms)
    private fun parseTime(timeStr: String): Long {
        if (timeStr.isEmpty()) return 0L
        return try {
            // "ms" must be tested before "s", since "1200ms" also ends in "s"; "1.5s" takes the
            // next branch and gives 1500.
            if (timeStr.endsWith("ms")) {
                timeStr.removeSuffix("ms").toLong()
            } else if (timeStr.endsWith("s")) {
                (timeStr.removeSuffix("s").toDouble() * 1000).toLong()
            } else if (timeStr.contains(":")) {
                // h:mm:ss.ms
                val parts = timeStr.split(":").map { it.toDouble() }
                when (parts.size) {
                    // "0:01:30" gives (0 + 60 + 30) * 1000 = 90000, while "12:30" takes the
                    // two-part branch for 750000.
                    3 -> ((parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000).toLong()
                    2 -> ((parts[0] * 60 + parts[1]) * 1000).toLong()
                    else -> 0L
                }
            } else {
                // A bare number with no unit or colon yields 0.
                0L
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Unparsable values become 0 instead of dropping the whole entry.
            0L
        }
    }
}
