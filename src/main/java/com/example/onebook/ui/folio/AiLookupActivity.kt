package com.example.onebook.ui.folio

import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition
import org.json.JSONObject

// Extra fields are read from the stored analysis JSON; malformed JSON leaves them empty.
internal fun vocabularyToWordDefinition(v: Vocabulary): WordDefinition {
    var phoneticUk = ""
    var phoneticUs = ""
    var wordRoot = ""
    var commonPhrases = ""
    // Null or blank JSON skips parsing; absent keys fall back to empty strings.
    v.analysisJson?.takeIf { it.isNotBlank() }?.let { json ->
        try {
            val obj = JSONObject(json)
            phoneticUk = obj.optString("phoneticUk", "")
            phoneticUs = obj.optString("phoneticUs", "")
            wordRoot = obj.optString("wordRoot", "")
            commonPhrases = obj.optString("commonPhrases", "")
        } catch (_: Exception) { }
    }
    // Nullable columns become empty strings, so the result never holds null text.
    return WordDefinition(
        phonetic = v.phonetic.orEmpty(),
        phoneticUk = phoneticUk,
        phoneticUs = phoneticUs,
        partOfSpeech = v.partOfSpeech.orEmpty(),
        definitionCn = v.definitionCn.orEmpty(),
        definitionEn = v.definitionEn.orEmpty(),
        difficulty = v.difficulty.orEmpty(),
        category = v.category.orEmpty(),
        wordRoot = wordRoot,
        commonPhrases = commonPhrases
    )
}
