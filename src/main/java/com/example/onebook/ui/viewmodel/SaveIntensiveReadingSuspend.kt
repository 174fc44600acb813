/*
 * Stores a sentence analysis in three places, in this order: a new intensive reading row, a phrase
 * entry keyed by the subtitle text, and the subtitle's metadata marked as collected. The analysis
 * is serialized to JSON with Gson for both the reading and the phrase. The inserted reading is
 * also published as the view model's current reading.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.model.SentenceAnalysis
import com.google.gson.Gson

internal suspend inline fun VideoPlayerViewModel.saveIntensiveReadingSuspend(analysis: SentenceAnalysis, subtitleText: String, context: String, videoId: Long, startTime: Long) {
        val analysisJson = Gson().toJson(analysis)
        
        val intensiveReading = IntensiveReading(
            originalText = subtitleText,
            context = context,
            translation = analysis.translation,
            analysisJson = analysisJson,
            sourceBookId = null,
            sourceChapterPath = null,
            videoId = videoId,
            startTime = startTime
        )
        val newId = intensiveReadingDao.insertReading(intensiveReading)
        // The entity was built before insert without its id, so the copy carries the generated id
        // into the observed state.
        _currentIntensiveReading.value = intensiveReading.copy(id = newId)
        
        // Also save this sentence as a Phrase
        val fullAnalysisJson = Gson().toJson(analysis)
        // The phrase is looked up by the exact subtitle text, so re-analysing the same sentence
        // reuses one phrase.
        val existingPhrase = phraseDao.getPhrase(subtitleText)
        val newPhrase = if (existingPhrase != null) {
            // An existing phrase keeps all its other fields; only the translation and the analysis
            // JSON are replaced.
            existingPhrase.copy(
                definitionCn = analysis.translation,
                analysisJson = fullAnalysisJson
            )
        } else {
            Phrase(
                phrase = subtitleText,
                partOfSpeech = "Sentence",
                definitionCn = analysis.translation,
                definitionEn = null,
                phonetic = "",
                contextSentence = context,
                difficulty = null,
                category = "Video Analysis",
                analysisJson = fullAnalysisJson,
                sourceBookId = null,
                sourceChapterPath = null,
                sourceVideoId = videoId,
                sourceStartTime = startTime
            )
        }
        // The same null check that chose copy or construct decides between update and insert.
        if (existingPhrase != null) {
            phraseDao.updatePhrase(newPhrase)
        } else {
            phraseDao.insertPhrase(newPhrase)
        }

        // Mark the line as collected in metadata
        val currentMeta = subtitleMetadataDao.getMetadata(videoId, startTime)
        // Metadata is keyed by video id and start time; without an entry, a new one is created
        // already marked collected.
        val updatedMeta = currentMeta?.copy(isCollected = true, lastModified = System.currentTimeMillis())
            ?: SubtitleMetadata(videoId = videoId, startTime = startTime, isCollected = true)
        // One call covers both cases, whether the metadata row was found or newly built.
        subtitleMetadataDao.insertOrUpdate(updatedMeta)
    }
