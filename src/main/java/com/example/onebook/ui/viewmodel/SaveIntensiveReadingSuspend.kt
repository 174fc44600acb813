package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.SubtitleMetadata
import com.example.onebook.data.model.SentenceAnalysis
import com.google.gson.Gson

suspend inline fun VideoPlayerViewModel.saveIntensiveReadingSuspend(analysis: SentenceAnalysis, subtitleText: String, context: String, videoId: Long, startTime: Long) {
        val analysisJson = Gson().toJson(analysis)
        val englishExplanation = analysis.translation
        
        val intensiveReading = IntensiveReading(
            originalText = subtitleText,
            context = context,
            englishExplanation = englishExplanation,
            analysisJson = analysisJson,
            videoId = videoId,
            videoTimestamp = startTime
        )
        // The row id from the insert is copied into the current state so that later edits target
        // the stored row.
        val newId = intensiveReadingDao.insertReading(intensiveReading)
        _currentIntensiveReading.value = intensiveReading.copy(id = newId)
        
        // Also save this sentence as a Phrase
        val fullAnalysisJson = Gson().toJson(analysis)
        // Phrases are matched by exact subtitle text; an existing one keeps its other fields, and
        // only translation and analysis are replaced.
        val existingPhrase = phraseDao.getPhrase(subtitleText)
        val newPhrase = if (existingPhrase != null) {
            existingPhrase.copy(
                translation = analysis.translation,
                fullAnalysisJson = fullAnalysisJson
            )
        } else {
            Phrase(
                phrase = subtitleText,
                partOfSpeech = "Sentence",
                translation = analysis.translation,
                pronunciation = "",
                context = context,
                example = "",
                source = "Video Analysis",
                fullAnalysisJson = fullAnalysisJson,
                videoId = videoId,
                videoTimestamp = startTime
            )
        }
        // This repeats the branch above, so a known phrase is updated and never inserted twice.
        if (existingPhrase != null) {
            phraseDao.updatePhrase(newPhrase)
        } else {
            phraseDao.insertPhrase(newPhrase)
        }

        // Mark as completed in metadata
        val currentMeta = subtitleMetadataDao.getMetadata(videoId, startTime)
        // Metadata is keyed by video id and start time; without an entry, a new one is created
        // already marked completed.
        val updatedMeta = currentMeta?.copy(isCompleted = true, lastUpdated = System.currentTimeMillis())
            ?: SubtitleMetadata(videoId = videoId, startTime = startTime, isCompleted = true)
        subtitleMetadataDao.insertOrUpdate(updatedMeta)
    }
