/*
 * Exposes a chat-completions HTTP API as suspend functions that switch to Dispatchers.IO and pass
 * the work, along with this instance, to the matching task or operation functions. The key, base
 * URL and model list are mutable state that updateConfig replaces, so requests made before it runs
 * see empty values. executeWithFallback runs one operation against each candidate model in turn
 * and returns the first success. checkResponse turns non-2xx replies into exceptions, and a 401
 * becomes AuthException, which ends the fallback at once.
 */
package com.example.onebook.data.remote

import android.util.Log
import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.WordDefinition
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Response

@Singleton
class SiliconFlowService @Inject constructor(
    internal val client: OkHttpClient
) {
    
    /**
     * Stays empty until updateConfig runs; internal visibility lets code elsewhere in the module
     * read and write it.
     */
    internal var apiKey: String = ""
    internal var baseUrl: String = ""

    /**
     * Ordered list that sets the sequence in which executeWithFallback tries models.
     */
    private var models: List<String> = emptyList()

    /**
     * Overwrites all three settings without validation; an empty selectedModels makes fallback use
     * the built-in default model.
     */
    fun updateConfig(apiKey: String, baseUrl: String, selectedModels: List<String>) {
        this.apiKey = apiKey
        this.baseUrl = baseUrl
        this.models = selectedModels
    }

    fun getAvailableModels(): List<String> {
        return models
    }

    /**
     * Reading the error body consumes it. A 401 raises AuthException, which executeWithFallback
     * rethrows, while other failures become IOException, which lets the next model be tried.
     * Successful responses pass through unchanged.
     */
    internal fun checkResponse(response: Response) {
        if (!response.isSuccessful) {
            val code = response.code
            val body = response.body?.string() ?: ""
            if (code == 401) {
                throw AuthException("Authentication failed: $code - $body")
            }
            throw IOException("API Error: $code - $body")
        }
    }
    
    // Helper for robust model fallback
    suspend fun <T> executeWithFallback(
        specificModel: String? = null,
        operation: suspend (model: String) -> T
    ): T {
        // Use provided specificModel first, then all configured models, then a default model
        val modelsToTry = if (specificModel != null) listOf(specificModel) else if (models.isNotEmpty()) models else listOf("Qwen/Qwen2.5-7B-Instruct")
        
        // Keeps only the latest failure, so earlier model errors appear only in the log.
        var lastException: Exception? = null
        Log.d("SiliconFlowService", "Starting execution with fallback. Models available: $modelsToTry")
        
        // For example, with models [A, B], if A throws IOException and B succeeds, B's result is
        // returned; if both fail, B's exception is thrown.
        for ((index, model) in modelsToTry.withIndex()) {
            try {
                Log.d("SiliconFlowService", "Attempting execution with model: $model (Attempt ${index + 1}/${modelsToTry.size})")
                return operation(model)
            } catch (e: Exception) {
                Log.e("SiliconFlowService", "Error with model $model: ${e.message}", e)

                // Never swallow CancellationException - it must propagate
                // to cancel the coroutine properly
                if (e is CancellationException) {
                    Log.d("SiliconFlowService", "Operation cancelled, rethrowing")
                    throw e
                }

                // If it's an authentication exception, stop immediately, no need to retry other models
                if (e is AuthException) {
                    Log.e("SiliconFlowService", "AuthException caught with model $model. Message: ${e.message}. Checking if we should abort or continue.")
                    throw e 
                }
                lastException = e
                Log.w("SiliconFlowService", "Model $model failed, trying next...", lastException)
            }
        }
        Log.e("SiliconFlowService", "All models failed. Last exception: ${lastException?.message}")
        // modelsToTry always holds at least one entry, so lastException is set by this point and
        // the IOException only guards the nullable type.
        throw lastException ?: IOException("All models failed")
    }

    internal val chatUrl: String get() {
        if (baseUrl.endsWith("/chat/completions")) return baseUrl
        val baseUrl = this.baseUrl.trimEnd('/')
        return if (baseUrl.endsWith("/v1")) {
            "$baseUrl/chat/completions"
        } else {
            "$baseUrl/v1/chat/completions"
        }
    }

    /**
     * Passing specificModel limits the attempt to that single model, so its failure propagates
     * instead of moving on to the configured models.
     */
    suspend fun verifyModelIdentity(model: String): String {
        return withContext(Dispatchers.IO) {
            executeWithFallback(specificModel = model) { currentModel ->
                verifyModelIdentityOperation(this@SiliconFlowService, currentModel)
            }
        }
    }

    /**
     * Any failure other than AuthException yields false, so a rejected key surfaces as an
     * exception rather than as a plain failed test.
     */
    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            return@withContext executeWithFallback { currentModel ->
                testConnectionOperation(this@SiliconFlowService, currentModel)
            }
        } catch (e: Exception) {
            Log.e("SiliconFlowService", "Test connection error", e)
            if (e is AuthException) {
                throw e
            }
            false
        }
    }
    
    suspend fun batchAnalyzeWords(words: List<String>, specificModel: String? = null): List<WordLevel> = withContext(Dispatchers.IO) {
        batchAnalyzeWordsTask(this@SiliconFlowService, words, specificModel)
    }
    
    suspend fun lookupWord(word: String, sentence: String): WordDefinition = withContext(Dispatchers.IO) {
        lookupWordTask(this@SiliconFlowService, word, sentence)
    }
    
    /**
     * onChunkResult is forwarded unchanged to the streaming task, which decides when each chunk
     * result is delivered.
     */
    suspend fun translateSubtitlesStreaming(
        texts: List<String>, 
        onChunkResult: suspend (Int, List<String>) -> Unit
    ) = withContext(Dispatchers.IO) {
        translateSubtitlesStreamingTask(this@SiliconFlowService, texts, onChunkResult)
    }
    
    suspend fun translateSubtitles(texts: List<String>): List<String> = withContext(Dispatchers.IO) {
        translateSubtitlesTask(this@SiliconFlowService, texts)
    }
    
    suspend fun translateText(text: String): String = withContext(Dispatchers.IO) {
        translateTextTask(this@SiliconFlowService, text)
    }
    
    suspend fun analyzeSentence(
        text: String, 
        context: String?
    ): SentenceAnalysis? = withContext(Dispatchers.IO) {
        analyzeSentenceTask(this@SiliconFlowService, text, context)
    }

    suspend fun analyzeSubtitleContent(subtitleText: String): SubtitleAnalysisResult? = withContext(Dispatchers.IO) {
        analyzeSubtitleContentTask(this@SiliconFlowService, subtitleText)
    }
}
