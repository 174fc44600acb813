/*
 * Checks AudioExtractor.extractAudioForWhisper on videos built by espeak-ng and ffmpeg. Speech
 * must come out as 16 kHz mono 16-bit PCM WAV, and a picture-only video must fail with
 * NO_AUDIO_STREAM.
 */
package com.example.onebook.utils

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AudioExtractorTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Reads all merged output before waitFor so the process cannot stall on a full pipe; a nonzero
     * exit fails with the command line as the message.
     */
    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        process.inputStream.readBytes()
        assertEquals(command.joinToString(" "), 0, process.waitFor())
    }

    /**
     * Makes a 2 s blue 160x120 picture; any audio options go before -shortest, which ends the file
     * with its shorter stream.
     */
    private fun ffmpegVideo(out: File, vararg audio: String) = run(
        "ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i", "color=c=blue:s=160x120:d=2", *audio,
        "-shortest", "-c:v", "libx264", out.path
    )

    @Test
    fun speechVideoBecomes16kMonoPcmWav() = runBlocking {
        val speech = File(tmp.root, "speech.wav")
        run("espeak-ng", "-w", speech.path, "Shadowing starts with one clear sentence.")
        val video = File(tmp.root, "talk.mp4").also { ffmpegVideo(it, "-i", speech.path, "-c:a", "aac") }
        val wav = File(tmp.root, "out.wav")

        val result = AudioExtractor().extractAudioForWhisper(video.path, wav.path)

        assertTrue(result.success)
        // These are offsets into the 44-byte WAV header: 20 is the format, 22 the channels, 24 the
        // sample rate and 34 the bits per sample.
        val header = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(1.toShort(), header.getShort(20)) // PCM
        assertEquals(1.toShort(), header.getShort(22)) // mono
        assertEquals(16000, header.getInt(24))
        assertEquals(16.toShort(), header.getShort(34))
        // At 16,000 two-byte samples a second, 16,000 bytes is half a second of audio.
        assertTrue(wav.length() > 16000) // about a second of speech or more
    }

    @Test
    fun videoWithoutAudioReportsNoAudioStream() = runBlocking {
        val video = File(tmp.root, "mute.mp4").also { ffmpegVideo(it) }
        val result = AudioExtractor().extractAudioForWhisper(video.path, File(tmp.root, "out.wav").path)
        assertFalse(result.success)
        assertEquals(AudioExtractor.FailureReason.NO_AUDIO_STREAM, result.reason)
    }
}
