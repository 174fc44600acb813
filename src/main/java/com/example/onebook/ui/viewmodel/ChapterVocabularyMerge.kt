/*
 * Combines a chapter's vocabulary entries and phrase entries into one Vocabulary list. Each
 * phrase's fields are copied into a new Vocabulary and flagged as a phrase, so callers can handle
 * both kinds the same way.
 */
package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.Vocabulary

internal fun mergeChapterVocabularies(
    vocabList: List<Vocabulary>,
    phraseList: List<Phrase>,
    path: String
): List<Vocabulary> {
    Log.d("ReaderDebug", "Path: Found ${vocabList.size} vocab and ${phraseList.size} phrases for path '$path'")
    
    // Convert phrases to Vocabulary objects
    val mappedPhrases = phraseList.map { p ->
        Vocabulary(
            id = p.id,
            word = p.phrase,
            phonetic = p.phonetic,
            partOfSpeech = p.partOfSpeech,
            definitionCn = p.definitionCn,
            definitionEn = p.definitionEn,
            contextSentence = p.contextSentence,
            difficulty = p.difficulty,
            category = p.category,
            sourceBookId = p.sourceBookId,
            sourceChapterPath = p.sourceChapterPath,
            analysisJson = p.analysisJson,
            addedTime = p.addedTime,
            reviewCount = p.reviewCount,
            masteryLevel = p.masteryLevel
        ).apply {
            // isPhrase is set after construction, apart from the copied fields, and is the only
            // thing marking a converted phrase.
            isPhrase = true
        }
    }
    
    // Vocabulary entries come first, then phrases in input order; duplicates are kept.
    return vocabList + mappedPhrases
}
