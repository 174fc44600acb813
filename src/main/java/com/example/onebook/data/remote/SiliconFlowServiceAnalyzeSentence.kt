/*
 * Asks the chat endpoint behind SiliconFlowService for a close reading of one piece of text within
 * its surrounding context, and turns the model's JSON reply into a SentenceAnalysis. The prompt is
 * built once. Building the request, sending it and parsing the reply all run inside the block
 * passed to service.executeWithFallback, which supplies the model name for each call of the block.
 * A 401 becomes AuthException before service.checkResponse sees the response, and the result is
 * null when the body is missing or has no choices.
 */
package com.example.onebook.data.remote

import android.util.Log
import com.example.onebook.data.model.GrammarPoint
import com.example.onebook.data.model.PhraseItem
import com.example.onebook.data.model.SentenceAnalysis
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

suspend fun analyzeSentenceTask(
    service: SiliconFlowService,
    text: String,
    context: String?
): SentenceAnalysis? {
    // Everything runs on Dispatchers.IO because OkHttp's execute() blocks the calling thread until
    // the response arrives; the function returns whatever executeWithFallback returns from the
    // block.
    return withContext(Dispatchers.IO) {
        // A null context becomes an empty string, so the prompt then reads Context: "". Both
        // values are placed inside quotes as they are, so quotes inside the text pass through
        // unchanged.
        val prompt = """
            Context: "${context.orEmpty()}"
            Target Text: "$text"
            
            Please perform an intensive reading analysis on the Target Text within the given Context.
            Provide:
            1. Translation: Accurate Chinese translation of the Target Text.
            2. Phrases & Collocations: Identify key phrases, idioms, or collocations in the text. For each, provide:
               - Phrase text
               - Type (e.g., VERB, PHRASE, IDIOM, NUMERAL)
               - Definition (CN)
               - Explanation (EN)
               - Example sentence (EN) and its translation (CN)
            3. Grammar Analysis: Explain the sentence structure and grammar points.
            4. Background: Cultural or background knowledge needed to understand the text (CN), or null if none.
            5. One-line Summary: The text's meaning in one sentence (CN).
            
            Return a JSON object with the following structure:
            {
              "translation": "Chinese translation",
              "phrases": [
                {
                  "phrase": "phrase text",
                  "type": "type",
                  "definition": "cn definition",
                  "explanation": "en explanation",
                  "example": "example sentence",
                  "exampleCn": "example translation"
                }
              ],
              "grammar": "Grammar analysis text",
              "background": "Background knowledge or null",
              "oneLineSummary": "One-line summary"
            }
            
            Only return the JSON object. Do not include markdown formatting or explanations.
        """.trimIndent()

        service.executeWithFallback { model ->
            val jsonBody = JSONObject().apply {
                // The model name comes from executeWithFallback, so each call of this block sends
                // the same prompt with whichever model that call provides.
                put("model", model)
                put("messages", JSONArray().apply {
                    put(JSONObject().apply {
                        put("role", "user")
                        put("content", prompt)
                    })
                })
                put("temperature", 0.3)
                // This response_format asks an OpenAI-compatible API to reply with a JSON object;
                // the prompt repeats the request because the reply content is later parsed
                // directly with JSONObject.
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
                "Sending sentence analysis request to ${service.baseUrl} with model $model"
            )
            val response = service.client.newCall(request).execute()

            // 401 is checked before checkResponse, so an authentication failure always surfaces as
            // AuthException carrying the server's error text. The body is read here for that
            // message; an OkHttp body can be consumed only once, and this path throws before it
            // would be read again.
            if (response.code == 401) {
                val errorBody = response.body?.string() ?: ""
                Log.e(
                    "SiliconFlowService",
                    "Auth error in analyzeSentence: ${response.code} - $errorBody"
                )
                throw AuthException("Authentication failed: ${response.code} - $errorBody")
            }

            // Other statuses are left to checkResponse; the body is read for parsing only after
            // that call returns.
            service.checkResponse(response)

            val responseBody = response.body?.string()
            if (responseBody != null) {
                // The outer JSON is the chat-completion envelope; only the first choice's
                // message.content is used, and that content is itself a JSON string parsed a
                // second time below.
                val jsonResponse = JSONObject(responseBody)
                val choices = jsonResponse.getJSONArray("choices")
                if (choices.length() > 0) {
                    val message = choices.getJSONObject(0).getJSONObject("message")
                    val content = message.getString("content")
                    
                    Log.d("SiliconFlowService", "Parsed Sentence Analysis: $content")
                    
                    // Throws JSONException if the content is not a bare JSON object, for example a
                    // reply wrapped in markdown fences.
                    val contentJson = JSONObject(content)
                    
                    // Parse Phrases
                    val phrasesList = mutableListOf<PhraseItem>()
                    // optJSONArray gives null when phrases is absent or not an array, leaving an
                    // empty list; fields missing from an item default to empty strings.
                    val phrasesArray = contentJson.optJSONArray("phrases")
                    if (phrasesArray != null) {
                        for (i in 0 until phrasesArray.length()) {
                            val obj = phrasesArray.getJSONObject(i)
                            phrasesList.add(
                                PhraseItem(
                                    phrase = obj.optString("phrase", ""),
                                    type = obj.optString("type", ""),
                                    definition = obj.optString("definition", ""),
                                    explanation = obj.optString("explanation", ""),
                                    example = obj.optString("example", ""),
                                    exampleCn = obj.optString("exampleCn", "")
                                )
                            )
                        }
                    }

                    // Parse Grammar
                    val grammarList = mutableListOf<GrammarPoint>()
                    // The prompt describes grammar as a single string, but an array of objects
                    // with segment and explanation is accepted too. A string value makes
                    // optJSONArray return null, which sends that case to the else branch.
                    val grammarArray = contentJson.optJSONArray("grammar")
                    if (grammarArray != null) {
                        for (i in 0 until grammarArray.length()) {
                            val obj = grammarArray.getJSONObject(i)
                            grammarList.add(
                                GrammarPoint(
                                    segment = obj.optString("segment", ""),
                                    explanation = obj.optString("explanation", "")
                                )
                            )
                        }
                    } else {
                        // Fallback if grammar is returned as a single string
                        val grammarStr = contentJson.optString("grammar", "")
                        // For example, "grammar": "Subject + verb..." becomes one
                        // GrammarPoint("Analysis", "Subject + verb..."). An empty or absent value
                        // leaves grammar empty.
                        if (grammarStr.isNotEmpty()) {
                            grammarList.add(GrammarPoint("Analysis", grammarStr))
                        }
                    }

                    // isNull is true both when the key is missing and when its value is JSON null,
                    // so either case gives null for background and oneLineSummary, whereas a
                    // missing translation becomes an empty string.
                    SentenceAnalysis(
                        translation = contentJson.optString("translation", ""),
                        phrases = phrasesList,
                        grammar = grammarList,
                        background = if (contentJson.isNull("background")) null else contentJson.getString("background"),
                        oneLineSummary = if (contentJson.isNull("oneLineSummary")) null else contentJson.getString("oneLineSummary")
                    )
                } else null
            } else null
        }
    }
}
