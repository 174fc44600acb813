package com.example.onebook.ui.viewmodel

import com.example.onebook.utils.SubtitleItem
import com.example.onebook.utils.SubtitleUtils

internal fun replaceSubtitleText(subtitlePath: String, item: SubtitleItem, newText: String) {
    try {
        val subtitleItems = SubtitleUtils.parseSubtitle(subtitlePath).toMutableList()
        // Only the first cue with an equal start time is replaced, and the whole file is rewritten
        // through writeVtt; errors are printed and passed on to the caller. newText carries the
        // line's translation, so the old one is dropped.
        val index = subtitleItems.indexOfFirst { it.startTime == item.startTime }
        if (index != -1) {
            subtitleItems[index] = item.copy(text = newText, translation = null)
            SubtitleUtils.writeVtt(subtitlePath, subtitleItems)
        }
    } catch (e: Exception) { e.printStackTrace(); throw e }
}
