/*
 * Each test parses one format with SubtitleUtils.parseSubtitle and compares the result with the
 * same two expected cues. It then writes them with writeVtt and parses the output again. So VTT,
 * TTML and SRT must all yield equal SubtitleItems that survive a VTT round trip.
 */
package com.example.onebook.utils

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubtitleUtilsTest {
    private val dir = ApplicationProvider.getApplicationContext<Context>().cacheDir

    /**
     * Times are in milliseconds: 01:02:03.500 is 3,600,000 + 120,000 + 3,500 = 3,723,500. A second
     * text line becomes the translation, and a single line leaves it null.
     */
    private val expected = listOf(
        SubtitleItem(1, 1_500, 4_000, "Hello there.", "你好。"),
        SubtitleItem(2, 3_723_500, 3_725_000, "Only English.", null)
    )

    private fun roundTrip(name: String, text: String) {
        val source = File(dir, name).apply { writeText(text) }
        val parsed = SubtitleUtils.parseSubtitle(source.absolutePath)
        assertEquals(expected, parsed)
        val written = File(dir, "$name.out.vtt")
        SubtitleUtils.writeVtt(written.absolutePath, parsed)
        assertEquals(expected, SubtitleUtils.parseSubtitle(written.absolutePath))
    }

    @Test
    fun vttWithCueIdsAndSettingsRoundTripsBilingualLines() = roundTrip(
        "a.vtt",
        "WEBVTT\nKind: captions\n\n1\n00:00:01.500 --> 00:00:04.000 align:start position:0%\nHello there.\n你好。\n\n" +
            "01:02:03.500 --> 01:02:05.000\nOnly English.\n"
    )

    @Test
    fun ttmlWithLineBreaksAndSpansRoundTripsBilingualLines() = roundTrip(
        "a.ttml",
        "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>\n" +
            "<p begin=\"00:00:01.500\" end=\"00:00:04.000\">Hello there.<br/>你好。</p>\n" +
            "<p begin=\"3723.5s\" dur=\"1500ms\"><span>Only English.</span></p>\n</div></body></tt>\n"
    )

    @Test
    fun srtWithCommaTimesRoundTripsBilingualLines() = roundTrip(
        "a.srt",
        "1\n00:00:01,500 --> 00:00:04,000\nHello there.\n你好。\n\n2\n01:02:03,500 --> 01:02:05,000\nOnly English.\n"
    )
}
