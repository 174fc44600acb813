/*
 * Adds or removes a looked-up term in the user's saved collection. Text containing a space is
 * stored as a phrase, and all other text as vocabulary. An existing entry is deleted, while a
 * missing one is built from the definition, sentence and video position. The popup state is then
 * replaced with a copy of the caller's snapshot whose isCollected flag matches the result. The
 * flag is written only after the DAO call returns, so a throwing insert or delete leaves it
 * unchanged.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.data.local.entities.Phrase
import com.example.onebook.data.local.entities.Vocabulary
import com.example.onebook.data.model.WordDefinition

internal suspend fun VideoPlayerViewModel.toggleCollectWord(
    word: String,
    currentState: VideoPlayerViewModel.WordPopupState,
    definition: WordDefinition,
    sentence: String,
    videoId: Long?,
    startTime: Long?
) {
    // Any space counts, so "take off" and " take" both go to phrases while "take" goes to
    // vocabulary.
    if (word.contains(" ")) {
        val existingPhrase = phraseDao.getPhrase(word)
        if (existingPhrase == null) {
            // Book fields stay null because the source here is a video; videoId and startTime may
            // themselves be null.
            val newPhrase = Phrase(
                phrase = word,
                partOfSpeech = definition.partOfSpeech,
                definitionCn = definition.definitionCn,
                definitionEn = definition.definitionEn,
                contextSentence = sentence,
                difficulty = definition.difficulty,
                category = definition.category,
                sourceBookId = null,
                sourceChapterPath = null,
                sourceVideoId = videoId,
                sourceStartTime = startTime
            )
            phraseDao.insertPhrase(newPhrase)
            // Built from currentState rather than the live value, so popup changes made after the
            // caller's snapshot are overwritten.
            _popupState.value = currentState.copy(isCollected = true)
        } else {
            phraseDao.deletePhrase(existingPhrase)
            _popupState.value = currentState.copy(isCollected = false)
        }
    } else {
        val existingVocab = vocabularyDao.getVocabularyByWord(word)
        if (existingVocab == null) {
            val newVocab = Vocabulary(
                word = word,
                partOfSpeech = definition.partOfSpeech,
                definitionCn = definition.definitionCn,
                definitionEn = definition.definitionEn,
                contextSentence = sentence,
                difficulty = definition.difficulty,
                category = definition.category,
                sourceBookId = null,
                sourceChapterPath = null,
                sourceVideoId = videoId,
                sourceStartTime = startTime
            )
            vocabularyDao.insertVocabulary(newVocab)
            _popupState.value = currentState.copy(isCollected = true)
        } else {
            vocabularyDao.deleteVocabulary(existingVocab)
            _popupState.value = currentState.copy(isCollected = false)
        }
    }
}
