package com.example.onebook.ui.viewmodel

internal suspend fun ReaderViewModel.handleChapterPath(path: String?) {
    // Nothing is loaded or analysed without both a chapter path and an open book.
    if (path == null) return
    if (currentBookId == null) return
    
    loadAudioForChapter(path)
    
    // Automatically run analysis for the new chapter
    analyzeChapterContent(path)
}
