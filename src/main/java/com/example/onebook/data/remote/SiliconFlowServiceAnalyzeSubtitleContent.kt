/*
 * Sends subtitle text to the chat endpoint for a learning analysis and converts the JSON reply
 * into a SubtitleAnalysisResult holding a summary, a mind map and three lists of content and
 * explanation pairs. analyzeSubtitleContentTask shortens the text, builds the prompt on
 * Dispatchers.IO, then hands requestSubtitleAnalysis to service.executeWithFallback, which
 * supplies the model name. requestSubtitleAnalysis posts the request, turns a 401 into
 * AuthException before service.checkResponse runs, and parses the first choice's content. It
 * returns null when the body is missing or there are no choices.
 */
package com.example.onebook.data.remote

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun analyzeSubtitleContentTask(service: SiliconFlowService, subtitleText: String): SubtitleAnalysisResult? = withContext(Dispatchers.IO) {
    // Text longer than 15000 characters is cut to its first 15000 and marked with "..."; for
    // example, a 20000-character transcript is sent as 15003 characters, while one of exactly
    // 15000 is sent unchanged.
    val maxChars = 15000
    val textToAnalyze = if (subtitleText.length > maxChars) {
        subtitleText.take(maxChars) + "..."
    } else {
        subtitleText
    }

    // The text is placed inside quotes as it is, so quotes in the transcript pass through
    // unchanged.
    val prompt = """
            Analyze the following subtitle text (transcript) and provide a comprehensive learning analysis.
            
            Subtitle Text:
            "$textToAnalyze"
            
            Provide the following in JSON format:
            1. coreContent: A summary of the core content (English + Chinese).
            2. mindMap: A simple mind map structure (Topic -> Subtopics).
            3. difficulties: Potential difficult points (cultural, complex grammar, etc.) with explanations (EN+CN).
            4. beautifulSentences: Beautiful or frequent/useful sentences with explanations (EN+CN).
            5. keyVocabulary: Key vocabulary and phrases with definitions (EN+CN).
            
            Return a JSON object with this EXACT structure:
            {
              "coreContent": "Summary text here...",
              "mindMap": [
                { "topic": "Main Topic 1", "subTopics": ["Subtopic A", "Subtopic B"] },
                { "topic": "Main Topic 2", "subTopics": ["Subtopic C"] }
              ],
              "difficulties": [
                { "content": "The difficult phrase/concept", "explanation": "Explanation in EN and CN" }
              ],
              "beautifulSentences": [
                { "content": "The sentence", "explanation": "Why it's good/meaning in EN and CN" }
              ],
              "keyVocabulary": [
                { "content": "Word/Phrase", "explanation": "Definition in EN and CN" }
              ]
            }
            
            Only return the JSON object.
        """.trimIndent()

    // The prompt is built once and reused for every model that executeWithFallback passes to the
    // block.
    service.executeWithFallback { model ->
        requestSubtitleAnalysis(service, prompt, model)
    }
}

/**
 * Makes one blocking call with the given model. It does not switch dispatchers itself, so it
 * relies on its caller, here analyzeSubtitleContentTask under Dispatchers.IO, to keep execute()
 * off the main thread.
 */
suspend fun requestSubtitleAnalysis(
    service: SiliconFlowService,
    prompt: String,
    model: String
): SubtitleAnalysisResult? {
    val jsonBody = JSONObject().apply {
        put("model", model)
        put("messages", JSONArray().apply {
            put(JSONObject().apply {
                put("role", "user")
                put("content", prompt)
            })
        })
        put("temperature", 0.3)
        put("response_format", JSONObject().apply {
            put("type", "json_object")
        })
    }

    val request = Request.Builder()
        .url(service.chatUrl)
        .addHeader("Authorization", "Bearer ${service.apiKey}")
        .addHeader("Content-Type", "application/json")
        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
        .build()

    Log.d(
        "SiliconFlowService",
        "Sending subtitle analysis request to ${service.baseUrl} with model $model"
    )
    val response = service.client.newCall(request).execute()

    // 401 is checked before checkResponse, so an authentication failure always surfaces as
    // AuthException with the server's error text. The body is read here for that message; this
    // path then throws, so the body is never read a second time.
    if (response.code == 401) {
        val errorBody = response.body?.string() ?: ""
        Log.e(
            "SiliconFlowService",
            "Auth error in analyzeSubtitleContent: ${response.code} - $errorBody"
        )
        throw AuthException("Authentication failed: ${response.code} - $errorBody")
    }

    // Other statuses are left to checkResponse; the body is read for parsing only after it
    // returns.
    service.checkResponse(response)

    val responseBody = response.body?.string()
    return if (responseBody != null) {
        val jsonResponse = JSONObject(responseBody)
        val choices = jsonResponse.getJSONArray("choices")
        // Only the first choice is used; its message.content is a JSON string that is parsed again
        // as the analysis itself.
        if (choices.length() > 0) {
            val message = choices.getJSONObject(0).getJSONObject("message")
            val content = message.getString("content")

            Log.d("SiliconFlowService", "Parsed Analysis: $content")

            // Throws JSONException if the model's content is not a bare JSON object.
            val json = JSONObject(content)

            // Parse Mind Map
            val mindMapList = mutableListOf<MindMapItem>()
            // A missing or non-array mindMap leaves the list empty. Within an item, a missing
            // topic becomes an empty string and missing subTopics become an empty list.
            val mmArray = json.optJSONArray("mindMap")
            if (mmArray != null) {
                for (i in 0 until mmArray.length()) {
                    val obj = mmArray.getJSONObject(i)
                    val subTopicsList = mutableListOf<String>()
                    val subArray = obj.optJSONArray("subTopics")
                    if (subArray != null) {
                        for (j in 0 until subArray.length()) {
                            // Each subtopic is read with getString, so the elements are expected
                            // to be JSON strings.
                            subTopicsList.add(subArray.getString(j))
                        }
                    }
                    mindMapList.add(
                        MindMapItem(
                            topic = obj.optString("topic", ""),
                            subTopics = subTopicsList
                        )
                    )
                }
            }

            // Parse other lists
            fun parseList(key: String): List<AnalysisItem> {
                // This local function reads from the json captured above, so difficulties,
                // beautifulSentences and keyVocabulary share one rule: a missing or non-array key
                // gives an empty list, and missing fields give empty strings.
                val list = mutableListOf<AnalysisItem>()
                val arr = json.optJSONArray(key)
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        list.add(
                            AnalysisItem(
                                content = obj.optString("content", ""),
                                explanation = obj.optString("explanation", "")
                            )
                        )
                    }
                }
                return list
            }

            // A missing coreContent becomes an empty string, so a reply with no recognised keys
            // still yields a result with all lists empty rather than null.
            SubtitleAnalysisResult(
                coreContent = json.optString("coreContent", ""),
                mindMap = mindMapList,
                difficulties = parseList("difficulties"),
                beautifulSentences = parseList("beautifulSentences"),
                keyVocabulary = parseList("keyVocabulary")
            )
        } else {
            null
        }
    } else {
        null
    }
}
