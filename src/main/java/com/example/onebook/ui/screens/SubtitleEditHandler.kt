/*
 * Sends a confirmed subtitle edit to the view model with the current video's subtitle path, the
 * selected item and the new text. The completion callback launches a coroutine in scope that
 * re-parses the subtitle file into subtitleList. A subtitle must be selected before invoking,
 * because selectedSubtitle is forced non-null and a null value throws.
 */
package com.example.onebook.ui.screens

import androidx.compose.runtime.MutableState
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem
import com.example.onebook.utils.SubtitleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Saves the edited subtitle text, reloads the subtitle list and closes the edit dialog.
internal class SubtitleEditHandler(
    private val playerViewModel: VideoPlayerViewModel,
    private val currentVideo: MutableState<VideoResource>,
    private val selectedSubtitle: MutableState<SubtitleItem?>,
    private val scope: CoroutineScope,
    private val subtitleList: MutableState<List<SubtitleItem>>,
    private val showEditDialog: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(newText: String) {
        playerViewModel.updateSubtitleText(
            currentVideo.value.subtitlePath ?: "",
            selectedSubtitle.value!!,
            newText
        ) {
            // reload local list
            scope.launch {
                // The path is read again when the coroutine runs, so a video switched in the
                // meantime reloads its own file. With no path, the list is left unchanged.
                currentVideo.value.subtitlePath?.let {
                    subtitleList.value = SubtitleUtils.parseSubtitle(it)
                }
            }
        }
        // The dialog closes without waiting for the reload coroutine.
        showEditDialog.value = false
    }
}
