/*
 * Renders subtitle entries into an A4 PDF. Each entry's start time sits in a gray monospace column
 * on the left, with its wrapped text to the right. Each entry is measured with StaticLayout before
 * drawing, so the loop can open a new page when the block would cross the bottom margin. The
 * variables page, canvas and currentY carry across iterations and are replaced together on a page
 * break. Every started page is finished before the document is written, and the document is closed
 * whether or not writing succeeds.
 */
package com.example.onebook.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.File
import java.io.FileOutputStream

object PdfExporter {

    /**
     * 生成包含时间和文本的 PDF 文档
     * 自动处理分页逻辑和文字换行
     */
    fun exportSubtitles(
        context: Context,
        subtitles: List<SubtitleItem>,
        outputFile: File
    ) {
        val document = PdfDocument()
        val pageWidth = 595 // A4 Width (points)
        val pageHeight = 842 // A4 Height (points)
        var pageNumber = 1
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()

        var page = document.startPage(pageInfo)
        var canvas = page.canvas

        // 配置画笔
        // 时间样式
        val timePaint = TextPaint().apply {
            color = Color.GRAY
            textSize = 10f
            typeface = Typeface.MONOSPACE
            isAntiAlias = true
        }
        // 原文样式
        val normalPaint = TextPaint().apply {
            color = Color.BLACK
            textSize = 12f
            typeface = Typeface.DEFAULT
            isAntiAlias = true
        }

        // 边距设置
        val timeX = 40f // 时间起始 X
        val textStartX = 120f // 原文文本起始 X
        val rightMargin = 40f
        val bottomMargin = 80f

        // 计算文本最大宽度 = 页宽 - 文本起始 X - 右边距
        val contentWidth = (pageWidth - textStartX - rightMargin).toInt()

        // Top of the next entry in points from the page top; each new page resets it to the same
        // 50.
        var currentY = 50f

        subtitles.forEach { item ->
            // 1. 准备数据
            val timeStr = formatTime(item.startTime)

            // 2. 测量文字高度
            // 构建原文 Layout
            val textLayout = StaticLayout.Builder.obtain(item.text, 0, item.text.length, normalPaint, contentWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .build()

            val textHeight = textLayout.height.toFloat()

            // 3. 检查是否分页
            // 如果当前位置 + 内容高度 > 下边界，则换页
            if (currentY + textHeight > pageHeight - bottomMargin) {
                document.finishPage(page)

                // 开启新页面
                pageNumber++
                val newPageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
                page = document.startPage(newPageInfo)
                canvas = page.canvas

                // 重置 Y 坐标
                currentY = 50f
            }

            // 4. 绘制内容

            // 绘制时间 (drawText 的 y 坐标是 baseline)
            canvas.drawText(timeStr, timeX, currentY + normalPaint.textSize, timePaint)

            // 绘制原文
            canvas.save()
            // StaticLayout draws from its own origin, so shifting the canvas places the text at
            // the entry's top-left corner; restore removes the shift before the next entry.
            canvas.translate(textStartX, currentY)
            textLayout.draw(canvas)
            canvas.restore()

            // 推进下一个条目的起点，条目之间留出间隙
            currentY += textHeight + 10f
        }

        // The last page is still open after the loop, and with an empty list it is the single
        // blank first page.
        document.finishPage(page)

        try {
            // Write errors are printed and passed on to the caller. The document is closed either
            // way.
            FileOutputStream(outputFile).use { document.writeTo(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            document.close()
        }
    }

    /**
     * Integer division drops leftover milliseconds and minutes are not wrapped into hours: 125500
     * gives "02:05", 3700000 gives "61:40".
     */
    private fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return "%02d:%02d".format(m, s)
    }
}
