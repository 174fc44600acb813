package com.example.onebook.data.remote

import kotlin.text.take
import kotlin.text.trimIndent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on Dispatchers.IO so the network work in the fallback call stays off the caller's thread.
 */
suspend fun SiliconFlowService.analyzeSubtitleContent(subtitleText: String): SubtitleAnalysisResult = withContext(Dispatchers.IO) {
    val maxChars = 15000
    // Input over 15000 characters is cut to its first 15000 and marked with "...", so at most
    // 15003 characters reach the prompt.
    val textToAnalyze = if (subtitleText.length > maxChars) {
        subtitleText.take(maxChars) + "..."
    } else {
        subtitleText
    }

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

    // The prompt is built once outside the block, so every model tried gets the same text.
    executeWithFallback { model ->
        analyzeSubtitleContentBlock(model, prompt)
    }
}
