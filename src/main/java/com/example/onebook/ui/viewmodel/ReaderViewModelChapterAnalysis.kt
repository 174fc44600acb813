package com.example.onebook.ui.viewmodel

import android.util.Log

import com.example.onebook.data.local.entities.WordLevel
import com.example.onebook.utils.StopWords

import java.io.File

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first

import org.jsoup.Jsoup

internal suspend fun ReaderViewModel.runChapterAnalysis(file: File, path: String) {
    try {
        val htmlContent = file.readText()
        val doc = Jsoup.parse(htmlContent)
        
        // Extract full text from document and strip soft hyphens and zero-width characters
        val textContent = doc.text().replace(Regex("[\u00AD\u200B\u200C\u200D\u2060\uFEFF]"), "")
        
        Log.d(TAG, "analyzeChapterContent: Parsed text length=${textContent.length}")

        // Extract ID-Text mapping for immersive locator
        val idElements = doc.select("[id]")
        // Elements sharing an id collapse to one entry, and the last one in document order wins.
        val idTextMap = idElements.associate { 
            // Same character stripping as the full text, so id text lines up with the sentence
            // text.
            it.id() to it.text().replace(Regex("[\u00AD\u200B\u200C\u200D\u2060\uFEFF]"), "")
        }
        _idToTextMap = idTextMap
        Log.d(TAG, "analyzeChapterContent: Extracted ${idTextMap.size} ID-Text mappings")

        // Immersive Reading: Split content into sentences
        val sentences = splitSentences(textContent)
        Log.d(TAG, "analyzeChapterContent: Split text into ${sentences.size} sentences")
        _immersiveSentences.value = sentences
        // A new chapter may have fewer sentences than the last one, so an index past the end is
        // reset to the start.
        if (_currentImmersiveSentenceIndex.value >= sentences.size) {
            _currentImmersiveSentenceIndex.value = 0
        }
        
        // Tokenize the extracted text using Regex
        // Match words including contractions like "don't"
        val wordRegex = """[a-zA-Z]+(?:['’][a-zA-Z]+)*""".toRegex()
        // Kept as a list because the matches are walked again for counting, capital counting and
        // occurrence mapping.
        val allMatches = wordRegex.findAll(textContent).toList()
        
        // Count total occurrences and capitalized occurrences
        val occurrenceMap = allMatches.groupingBy { it.value }.eachCount()
        val capitalizedCountMap = allMatches
            .filter { it.value.first().isUpperCase() }
            .groupingBy { it.value }
            .eachCount()

        val uniqueWords = occurrenceMap.keys
            .filter { word ->
                // Filter out single letters and stop words
                if (word.length <= 1 || StopWords.isStopWord(word)) {
                    false
                } else {
                    // Filter out likely named entities (words that ONLY appear capitalized)
                    val totalOccurrences = occurrenceMap[word] ?: 0
                    val capitalizedOccurrences = capitalizedCountMap[word] ?: 0
                    
                    // We hide words that occur more than once and are capitalized at every occurrence.
                    // This effectively filters names like "Jane", "Rochester", "London", etc.
                    if (totalOccurrences > 1 && capitalizedOccurrences == totalOccurrences) {
                        Log.d(TAG, "Filtering likely name/proper noun: $word ($capitalizedOccurrences/$totalOccurrences capitalized)")
                        false
                    } else {
                        true
                    }
                }
            }
            .toList()
        Log.d(TAG, "analyzeChapterContent: Found ${uniqueWords.size} unique valid words (after filtering)")

        // With no candidate words, _wordAnalysisState is not touched and keeps its previous value.
        if (uniqueWords.isNotEmpty()) {
            // Check DB for existing definitions
            val chapterFileName = File(path).name
            
            // Filter out words that are already in the user's saved vocabulary list for this chapter
            val collectedWords = vocabularyDao.getVocabulariesByChapter(path, chapterFileName).first()
                .map { it.word.trim().lowercase() }
                .filter { it.isNotBlank() }
                .toSet()
            
            val wordsForCefr = if (collectedWords.isEmpty()) {
                uniqueWords
            } else {
                // Saved words were trimmed and lowercased, so the candidate is lowercased too; a
                // saved "apple" excludes "Apple" as well.
                uniqueWords.filterNot { it.lowercase() in collectedWords }
            }

            // Look up dictionary entries for the remaining words
            val existingWordsFromDb = mutableListOf<WordLevel>()
            if (wordsForCefr.isNotEmpty()) {
                // Query in batches of 900 words
                val chunks = wordsForCefr.chunked(900)
                chunks.forEach { chunk ->
                    val chunkResults = wordLevelDao.getWordLevels(chunk)
                    existingWordsFromDb.addAll(chunkResults)
                }
            }

            val existingMap = mutableMapOf<String, WordLevel>()
            
            // We want to map the text occurrence to its dictionary record.
            // Only a record whose case matches the occurrence exactly (e.g. "Peggotty") is mapped.
            val wordsInCefrSet = wordsForCefr.toSet()
            val validOccurrences = allMatches
                .map { it.value }
                .distinct()
                .filter { it in wordsInCefrSet }
            
            // Group existing words by their lowercase lemma for fast matching
            val entriesByLowerLemma = existingWordsFromDb.groupBy { it.word.lowercase() }
            
            for (occurrence in validOccurrences) {
                val lowerLemma = occurrence.lowercase()
                val matchingEntries = entriesByLowerLemma[lowerLemma] ?: continue
                
                // Exact case match only (e.g. 'Peggotty' exact match vs 'peggotty' canonical)
                val exactMatch = matchingEntries.firstOrNull { it.word == occurrence }
                if (exactMatch != null) {
                    existingMap[occurrence] = exactMatch
                }
                // We DO NOT map different-case words (e.g. 'Apple' -> 'apple') so they can be looked up in the pop-up
            }

            Log.d(TAG, "analyzeChapterContent: Found ${existingWordsFromDb.size} words in DB")
            
            // Log the first few DB entries
            if (existingWordsFromDb.isNotEmpty()) {
                existingWordsFromDb.take(3).forEach { word ->
                    Log.d(TAG, "DBG: Word=${word.word}, cefr=${word.cefrLevel}, pos=${word.partOfSpeech}, defCn=${word.definitionCn?.take(50)}")
                }
            }

            // Load phrases and add them to the word analysis map
            val phrases = phraseDao.getPhrasesByChapterSync(path)
            val phraseMap = phrases.associate { phrase ->
                phrase.phrase to WordLevel(
                    word = phrase.phrase,
                    cefrLevel = phrase.difficulty ?: "None", // Use difficulty as CEFR bucket
                    partOfSpeech = phrase.partOfSpeech ?: "Phrase",
                    definitionCn = phrase.definitionCn,
                    definitionEn = phrase.definitionEn
                )
            }
            
            // Phrase entries come second, so a phrase whose text equals an occurrence key replaces
            // that word entry.
            _wordAnalysisState.value = existingMap + phraseMap

            // Check threshold
            if (uniqueWords.size < 50) {
                Log.d(TAG, "analyzeChapterContent: Word count (${uniqueWords.size}) is below threshold (50). Skipping AI analysis.")
                return
            }

            // Identify missing words using lemmas
            val missingWords = uniqueWords.filter { lemma ->
                existingWordsFromDb.none { it.word.lowercase() == lemma }
            }
            
            Log.d(TAG, "analyzeChapterContent: Missing words count=${missingWords.size}")

            if (missingWords.isNotEmpty()) {
                Log.d(TAG, "analyzeChapterContent: Missing ${missingWords.size} words in local DB. Skipping AI analysis as we use local dictionary only.")
            }
        }
    } catch (e: Exception) {
        // A catch-all on Exception would otherwise swallow coroutine cancellation, so it is
        // rethrown to let the caller's cancellation propagate.
        if (e is CancellationException) throw e
        Log.e(TAG, "Error preparing chapter analysis", e)
    }
}
