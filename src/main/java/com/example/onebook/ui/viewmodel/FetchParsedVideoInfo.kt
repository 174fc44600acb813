/*
 * Delegates URL parsing to videoParser and returns the parsed details unchanged.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.utils.ParsedVideoInfo

internal suspend fun VideoViewModel.fetchParsedVideoInfo(url: String): ParsedVideoInfo {
    return videoParser.getVideoDetails(url)
}
