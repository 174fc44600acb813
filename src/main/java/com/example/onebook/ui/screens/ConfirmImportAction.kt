/*
 * Turns the import-confirmation dialog's current state into one onConfirm call, as a function
 * object with no arguments. Each state holder is read when invoke runs, not when the object is
 * built, so later changes are included.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.utils.SubtitleOption

internal class ConfirmImportAction(
    private val onConfirm: (
        officialSubtitleUrl: String?,
        officialSubtitleExt: String?,
        shouldDownloadVideo: Boolean,
        shouldTranscribeWithWhisper: Boolean,
        selectedPartUrls: List<String>?
    ) -> Unit,
    private val hasParts: Boolean,
    private val useOfficialSubtitlesState: MutableState<Boolean>,
    private val selectedSubtitleState: MutableState<SubtitleOption?>,
    private val shouldDownloadVideoState: MutableState<Boolean>,
    private val selectedPartUrlsState: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        val shouldUseOfficialSubtitles = useOfficialSubtitlesState.value

        val officialSubtitleUrl = if (shouldUseOfficialSubtitles) {
            // If official subtitles are switched on but no option is selected, this is null, and
            // Whisper transcription is then requested.
            selectedSubtitleState.value?.url
        } else {
            null
        }

        val officialSubtitleExt = if (useOfficialSubtitlesState.value) {
            selectedSubtitleState.value?.extension
        } else {
            null
        }

        // Without an official subtitle, the audio is transcribed with Whisper instead
        val shouldTranscribeWithWhisper = officialSubtitleUrl == null

        // The part list is sent only when hasParts is true. Otherwise null is passed, which the
        // receiver sees as different from an empty selection.
        onConfirm(
            officialSubtitleUrl,
            officialSubtitleExt,
            shouldDownloadVideoState.value,
            shouldTranscribeWithWhisper,
            if (hasParts) selectedPartUrlsState.value else null
        )
    }
}
