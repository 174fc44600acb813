package com.example.onebook.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class AudioRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var currentOutputFile: File? = null

    fun start(outputFile: File) {
        // Starting again stops and releases the previous recorder first, so only one instance
        // holds the microphone.
        if (recorder != null) {
            stop()
        }
        
        // MediaRecorder(Context) needs API 31; older devices fall back to the deprecated no-arg
        // constructor.
        val mRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // MediaRecorder requires this order: source, format, encoder and output file before
        // prepare.
        mRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(outputFile.absolutePath)
            
            // Inside apply, start(), stop() and release() call MediaRecorder's methods, not this
            // class's. A recorder that fails to prepare or start is released and never kept, and
            // the caller gets the error.
            try {
                prepare()
                start()
                currentOutputFile = outputFile
            } catch (e: Exception) {
                e.printStackTrace()
                release()
                throw e
            }
        }
        recorder = mRecorder
    }

    fun stop() {
        recorder?.apply {
            try {
                stop()
            } catch (e: RuntimeException) {
                // Handle case where stop is called too early (e.g. no data recorded)
                currentOutputFile?.delete()
            } finally {
                // Release runs even when stop throws, so the native recorder is always freed.
                release()
            }
        }
        recorder = null
    }

    /**
     * This releases without calling stop first.
     */
    fun release() {
        recorder?.release()
        recorder = null
    }
}
