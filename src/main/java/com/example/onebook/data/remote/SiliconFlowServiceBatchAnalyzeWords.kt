/*
 * Asks a chat completion endpoint to classify English words and turns each reply into WordLevel
 * records. Words go out in chunks of 30, one prompt per chunk, asking for a JSON object with a
 * words array. The request is built inside the block given to executeWithFallback, which supplies
 * the model name. The first choice's content is parsed as JSON, and each item's difficulty is
 * reduced to a CEFR code where one can be found. All work runs on Dispatchers.IO, using the
 * service's client, chatUrl and apiKey through the with(service) receiver.
 */
package com.example.onebook.data.remote

import android.util.Log

import com.example.onebook.data.local.entities.WordLevel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Results keep chunk order. A chunk that fails for any reason other than cancellation or
 * AuthException adds nothing, so the list can be shorter than words.
 */
suspend fun batchAnalyzeWordsTask(
    service: SiliconFlowService,
    words: List<String>,
    specificModel: String? = null,
): List<WordLevel> = with(service) { withContext(Dispatchers.IO) {
    if (words.isEmpty()) return@withContext emptyList()
    
    val allResults = mutableListOf<WordLevel>()
    // Split into chunks of 30
    val chunks = words.chunked(30)

    // Chunks run one after another. For example, 65 words gives chunks of 30, 30 and 5, so three
    // requests.
    chunks.forEach { chunk ->
        val prompt = """
                Analyze the following English words: ${chunk.joinToString(", ")}.
                
                For each word, provide:
                1. Part of speech (e.g., v., n., adj.)
                2. Definition in Chinese (concise)
                3. Definition in English (concise)
                4. CEFR Difficulty level (A1, A2, B1, B2, C1, C2)
                
                Return a JSON object containing a "words" array. Each item in the array must be an object with keys:
                "word" (the original word), "part_of_speech", "definition_cn", "definition_en", "difficulty".
                
                Example:
                {
                  "words": [
                    {
                      "word": "run",
                      "part_of_speech": "v.",
                      "definition_cn": "跑",
                      "definition_en": "move fast",
                      "difficulty": "A1"
                    }
                  ]
                }
                
                Only return the JSON object.
            """.trimIndent()

        try {
            val chunkResults = executeWithFallback(specificModel) { model ->
                val jsonBody = JSONObject().apply {
                    put("model", model)
                    put("messages", JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "user")
                            put("content", prompt)
                        })
                    })
                    put("temperature", 0.3)
                    // Asks for JSON-object output so the message content can be handed straight to
                    // JSONObject below.
                    put("response_format", JSONObject().apply { put("type", "json_object") })
                }

                val request = Request.Builder()
                    .url(chatUrl)
                    .addHeader("Authorization", "Bearer $apiKey")
                    .addHeader("Content-Type", "application/json")
                    .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
                    .build()

                Log.d("SiliconFlowService", "Batch analyzing ${chunk.size} words with model $model...")
                val response = client.newCall(request).execute()
                // checkResponse runs before the body is read, so anything it throws reaches the
                // catch below instead of being parsed.
                checkResponse(response)
                
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val jsonResponse = JSONObject(responseBody)
                    val choices = jsonResponse.getJSONArray("choices")
                    if (choices.length() > 0) {
                        val content = choices.getJSONObject(0).getJSONObject("message").getString("content")
                        // If the content is not valid JSON, this throws and the catch skips the
                        // whole chunk.
                        val contentJson = JSONObject(content)
                        
                        val wordsArray = contentJson.optJSONArray("words")
                        val tempResults = mutableListOf<WordLevel>()
                        if (wordsArray != null) {
                            for (i in 0 until wordsArray.length()) {
                                // getJSONObject here and getString("word") below throw on a
                                // non-object item or a missing word. That loses the chunk's
                                // already parsed items too, because tempResults is only returned
                                // at the end.
                                val item = wordsArray.getJSONObject(i)
                                    
                                    val rawDiff = item.optString("difficulty", "Unknown")
                                    // Clean difficulty string to ensure it matches CEFR pattern (e.g. "A1", "B2")
                                    // Extracts the first match of [A-C][1-2]
                                    val pattern = Regex("[A-C][1-2]")
                                    // For example, "b2 level" is uppercased to "B2 LEVEL" and
                                    // yields "B2". "Unknown" has no match and is stored unchanged,
                                    // in its original case.
                                    val cleanDiff = pattern.find(rawDiff.uppercase())?.value ?: rawDiff
                                    
                                    tempResults.add(WordLevel(
                                        word = item.getString("word"),
                                        cefrLevel = cleanDiff,
                                        partOfSpeech = item.optString("part_of_speech", ""),
                                        definitionCn = item.optString("definition_cn", ""),
                                        definitionEn = item.optString("definition_en", "")
                                    ))
                                }
                            }
                        tempResults
                    } else {
                        emptyList()
                    }
                } else {
                    emptyList()
                }
            }
            allResults.addAll(chunkResults)
        } catch (e: Exception) {
            // Cancellation and AuthException propagate and stop the remaining chunks. Any other
            // error only loses this chunk.
            if (e is CancellationException) throw e
            if (e is AuthException) throw e
            Log.e("SiliconFlowService", "Error in batch analysis", e)
            // Continue to next chunk even if one fails
        }
    }

    allResults
} }
