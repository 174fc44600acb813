package com.example.onebook.data.remote

import android.util.Log
import com.example.onebook.data.model.WordDefinition
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

private const val SUBTITLE_CHUNK_SIZE = 20

/**
 * Sends one chat request with the given model and returns the reply's message content. A 401
 * throws AuthException and any other non-2xx an IOException (checkResponse).
 */
private fun requestChatContent(service: SiliconFlowService, model: String, prompt: String): String {
    val jsonBody = JSONObject().apply {
        put("model", model)
        put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
        put("temperature", 0.3)
        put("response_format", JSONObject().put("type", "json_object"))
    }
    val request = Request.Builder()
        .url(service.chatUrl)
        .addHeader("Authorization", "Bearer ${service.apiKey}")
        .addHeader("Content-Type", "application/json")
        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
        .build()
    Log.d("SiliconFlowService", "Sending request to ${service.chatUrl} with model $model")
    service.client.newCall(request).execute().use { response ->
        service.checkResponse(response)
        return JSONObject(response.body!!.string()).getJSONArray("choices")
            .getJSONObject(0).getJSONObject("message").getString("content")
    }
}

/**
 * Translates the lines, sent as a JSON string array, in one request. A reply without a
 * "translations" array throws, so the next model is tried.
 */
private fun requestTranslations(service: SiliconFlowService, model: String, texts: List<String>): List<String> {
    val content = requestChatContent(service, model, """
        Translate each of these English subtitle lines into Simplified Chinese, keeping their order.
        Reply with a JSON object {"translations": [...]} holding one translation per line.
        Lines (a JSON array of strings):
        ${JSONArray(texts)}
    """.trimIndent())
    val translations = JSONObject(content).getJSONArray("translations")
    return List(translations.length()) { translations.optString(it) }
}

/** Asks the model who it is and returns the "identity" sentence of its reply. */
internal fun verifyModelIdentityOperation(service: SiliconFlowService, model: String): String {
    val content = requestChatContent(service, model, """
        Which model are you? Reply with a JSON object:
        {"model": "your exact model name", "identity": "one sentence saying who you are"}
    """.trimIndent())
    return JSONObject(content).optString("identity", content)
}

/** True once the model answers with any content. */
internal fun testConnectionOperation(service: SiliconFlowService, model: String): Boolean =
    requestChatContent(service, model, "Connection test. Reply with the JSON object {\"status\": \"ok\"}.").isNotBlank()

/** The word's dictionary entry for its use in the sentence; missing keys become "". */
internal suspend fun lookupWordTask(service: SiliconFlowService, word: String, sentence: String): WordDefinition =
    service.executeWithFallback { model ->
        val json = JSONObject(requestChatContent(service, model, """
            Context: "$sentence"
            Word: "$word"

            Return one JSON object with keys: phonetic_uk, phonetic_us, part_of_speech, definition_cn, definition_en, word_root, common_phrases, difficulty, category.
            - phonetic_uk: British IPA with slashes e.g. /ɪkˈsept/
            - phonetic_us: American IPA with slashes e.g. /ɪkˈsɛpt/
            - part_of_speech: e.g. prep., v., adj.
            - definition_cn: Chinese gloss for this context
            - definition_en: English gloss (not just the headword)
            - word_root: etymology/root if clear, else ""
            - common_phrases: 2-5 collocations separated by semicolons, else ""
            - difficulty: CEFR A1–C2
            - category: CET4, IELTS, General, etc.
            Return only JSON, no markdown.
        """.trimIndent()))
        WordDefinition(
            phonetic = json.optString("phonetic", ""),
            phoneticUk = json.optString("phonetic_uk", ""),
            phoneticUs = json.optString("phonetic_us", ""),
            partOfSpeech = json.optString("part_of_speech", ""),
            definitionCn = json.optString("definition_cn", ""),
            definitionEn = json.optString("definition_en", ""),
            difficulty = json.optString("difficulty", ""),
            category = json.optString("category", ""),
            wordRoot = json.optString("word_root", ""),
            commonPhrases = json.optString("common_phrases", "")
        )
    }

/**
 * Translates the lines in chunks, one request per chunk with model fallback, and hands each
 * chunk's translations to onChunkResult with the chunk's start index. A failed chunk is logged
 * and skipped, so its lines stay untranslated; an AuthException stops the run.
 */
internal suspend fun translateSubtitlesStreamingTask(
    service: SiliconFlowService,
    texts: List<String>,
    onChunkResult: suspend (Int, List<String>) -> Unit
) {
    texts.chunked(SUBTITLE_CHUNK_SIZE).forEachIndexed { chunkIndex, chunk ->
        val translations = try {
            service.executeWithFallback { model -> requestTranslations(service, model, chunk) }
        } catch (e: Exception) {
            if (e is CancellationException || e is AuthException) throw e
            Log.e("SiliconFlowService", "Error translating subtitle chunk $chunkIndex", e)
            return@forEachIndexed
        }
        onChunkResult(chunkIndex * SUBTITLE_CHUNK_SIZE, translations)
    }
}

/** One translation per line, in order; lines of a failed chunk are "". */
internal suspend fun translateSubtitlesTask(service: SiliconFlowService, texts: List<String>): List<String> {
    val result = MutableList(texts.size) { "" }
    translateSubtitlesStreamingTask(service, texts) { start, batch ->
        batch.take(texts.size - start).forEachIndexed { i, translation -> result[start + i] = translation }
    }
    return result
}

/** One text, translated like a single subtitle line; failures throw. */
internal suspend fun translateTextTask(service: SiliconFlowService, text: String): String =
    service.executeWithFallback { model -> requestTranslations(service, model, listOf(text)).first() }
