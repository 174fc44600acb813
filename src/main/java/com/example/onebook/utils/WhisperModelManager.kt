package com.example.onebook.utils

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Whisper ggml models in filesDir/whisper, downloaded on demand from MODEL_BASE_URL.
 */
@Singleton
class WhisperModelManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient
) {
    companion object {
        /** The one place the model host is named; a model's URL is this plus its file name. */
        const val MODEL_BASE_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/"
    }

    enum class ModelType(val fileName: String) {
        TINY("ggml-tiny.bin")
    }

    fun getModelFile(type: ModelType): File = File(File(context.filesDir, "whisper"), type.fileName)

    fun isModelAvailable(type: ModelType): Boolean = getModelFile(type).let { it.isFile && it.length() > 0 }

    /**
     * Emits the downloaded fraction (0..1, ending with 1). The body goes to a ".part" file that
     * replaces the model file only when complete, so an interrupted download is never taken as the model.
     */
    fun downloadModel(type: ModelType, baseUrl: String = MODEL_BASE_URL): Flow<Float> = flow {
        val target = getModelFile(type)
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val request = Request.Builder().url(baseUrl + type.fileName).build()
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("Empty body")
            val total = body.contentLength()
            var read = 0L
            body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        if (total > 0) emit(read.toFloat() / total)
                    }
                }
            }
        }
        if (!part.renameTo(target)) throw IOException("Cannot move ${part.name} to ${target.name}")
        emit(1f)
    }.flowOn(Dispatchers.IO)
}
