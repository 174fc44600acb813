/*
 * Converts an audio or video file to a mono 16 kHz 16-bit PCM file with FFmpegKit on the IO
 * dispatcher and returns an ExtractResult. On failure it logs the last 30 FFmpeg messages and
 * matches them against known phrases to pick a FailureReason.
 */
package com.example.onebook.utils

import android.util.Log
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class AudioExtractor @Inject constructor() {
    private companion object {
        private const val TAG = "AudioExtractor"
    }
    enum class FailureReason {
        NO_AUDIO_STREAM,
        IO_OR_PERMISSION,
        UNKNOWN
    }

    data class ExtractResult(
        val success: Boolean,
        val reason: FailureReason? = null
    )

    /**
     * 将输入文件提取为“Whisper 友好”的音频 wav（单声道 16k, PCM S16LE）。
     * inputPath 可以是 mp4/mkv 等视频，也可以是 m4a/mp3 等音频（会抽取音轨）。
     */
    suspend fun extractAudioForWhisper(inputPath: String, outputPath: String): ExtractResult = withContext(Dispatchers.IO) {
        val outFile = File(outputPath)
        /**
         * The arguments carry no -y flag, so an existing output file is deleted first rather than
         * left for FFmpeg to overwrite; the delete result is ignored.
         */
        if (outFile.exists()) outFile.delete()

        // -c:a pcm_s16le: wav 常用编码；-ar 16000: 16k；-ac 1: 单声道
        val command = "-i \"$inputPath\" -ar 16000 -ac 1 -c:a pcm_s16le \"$outputPath\""
        // 以参数数组传递路径，避免路径中的引号或空格破坏命令解析
        val arguments = arrayOf("-i", inputPath, "-ar", "16000", "-ac", "1", "-c:a", "pcm_s16le", outputPath)

        val session = FFmpegKit.executeWithArguments(arguments)
        if (ReturnCode.isSuccess(session.returnCode)) {
            ExtractResult(true, null)
        } else {
            // The quoted command string serves only this log line; execution used the argument
            // array.
            Log.e(TAG, "FFmpeg failed. Command: $command return=${session.returnCode}")
            // A null message becomes an empty string. Both the joined tail and the logging loop
            // take at most the last 30 entries.
            val logsTail = session.logs.takeLast(30).joinToString("\n") { it.message ?: "" }
            session.logs.takeLast(30).forEach { log ->
                Log.e(TAG, "FFmpeg: ${log.message}")
            }
            val lower = logsTail.lowercase()
            val reason = when {
                // Checks run in order on the lowercased tail, so a log containing both "stream
                // map" and "permission denied" yields NO_AUDIO_STREAM.
                lower.contains("does not contain any stream") || lower.contains("stream map") -> FailureReason.NO_AUDIO_STREAM
                lower.contains("permission denied") || lower.contains("no such file") || lower.contains("operation not permitted") -> FailureReason.IO_OR_PERMISSION
                else -> FailureReason.UNKNOWN
            }
            ExtractResult(false, reason)
        }
    }
}
