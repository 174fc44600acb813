package com.example.onebook.data.remote

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends one request with the given model and no fallback. This function does not switch
 * dispatcher, so execute() blocks the calling thread. Returns null when there is no body or
 * "choices" is empty. A 401 throws AuthException.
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
        // Requests a JSON object so the content can be parsed directly with JSONObject.
        put("response_format", JSONObject().apply {
            put("type", "json_object")
        })
    }

    val request = Request.Builder()
        .url(service.chatUrl)
        .addHeader("Authorization", "Bearer ${service.API_KEY}")
        .addHeader("Content-Type", "application/json")
        .post(jsonBody.toString().toRequestBody("application/json".toMediaType()))
        .build()

    Log.d(
        "SiliconFlowService",
        "Sending subtitle analysis request to ${service.BASE_URL} with model $model"
    )
    val response = service.client.newCall(request).execute()

    // Handled before checkResponse so a 401 always surfaces as AuthException. The body is consumed
    // only on this throwing path.
    if (response.code == 401) {
        val errorBody = response.body?.string() ?: ""
        Log.e(
            "SiliconFlowService",
            "Auth error in analyzeSubtitleContent: ${response.code} - $errorBody"
        )
        throw AuthException("Authentication failed: ${response.code} - $errorBody")
    }

    service.checkResponse(response)

    val responseBody = response.body?.string()
    return if (responseBody != null) {
        val jsonResponse = JSONObject(responseBody)
        // getJSONArray throws if "choices" is absent. An empty array yields null.
        val choices = jsonResponse.getJSONArray("choices")
        if (choices.length() > 0) {
            val message = choices.getJSONObject(0).getJSONObject("message")
            val content = message.getString("content")

            Log.d("SiliconFlowService", "Parsed Analysis: $content")

            // The content must be a JSON object, or this throws JSONException.
            val json = JSONObject(content)

            // Parse Mind Map
            val mindMapList = mutableListOf<MindMapItem>()
            val mmArray = json.optJSONArray("mindMap")
            if (mmArray != null) {
                for (i in 0 until mmArray.length()) {
                    val obj = mmArray.getJSONObject(i)
                    val subTopicsList = mutableListOf<String>()
                    // An item without "subTopics" gets an empty list.
                    val subArray = obj.optJSONArray("subTopics")
                    if (subArray != null) {
                        for (j in 0 until subArray.length()) {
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
                // Shared by the three list keys. A missing key gives an empty list, and missing
                // fields become "".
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
