/*
 * Turns screen-held Compose state and the player view model into the arguments of
 * IntensiveReadingSheet. The sheet reads each State's value during composition, so a change to the
 * analysis result, note list, loading flag or saved reading recomposes it. Each user action goes
 * to a small action object or lambda that calls into the view model.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.model.SentenceAnalysis
import com.example.onebook.data.model.UserNote
import com.example.onebook.ui.viewmodel.VideoPlayerViewModel
import com.example.onebook.utils.SubtitleItem

/**
 * 单句精析弹窗内容：监听句子分析结果、笔记列表与精读结果的变化，构建 IntensiveReadingSheet 组件
 *
 * Intensive reading sheet content: monitors sentence analysis results, note list, and reading state changes, builds the IntensiveReadingSheet component
 */
internal class IntensiveReadingSheetContent(
    private val selectedSubtitle: MutableState<SubtitleItem?>, // 当前选中字幕
    private val analyzingSentenceResult: State<SentenceAnalysis?>,//句子分析结果
    private val currentNotes: State<List<UserNote>>,//笔记列表
    private val intensiveReadingLoading: State<Boolean>,//加载状态
    private val currentIntensiveReading: State<IntensiveReading?>,//精读结果
    private val playerViewModel: VideoPlayerViewModel,//ViewModel引用
    private val showIntensiveReadingSheet: MutableState<Boolean>//弹窗开关（用于关闭）
) {
    /**
     * Reading each .value inside this composable subscribes the composition to every State passed
     * in, not just the ones that change together.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // hasResult is true only once a saved reading exists, and an absent selection shows an
        // empty sentence. Analysis is requested only when a subtitle is selected, and dismissing
        // hides the sheet before clearing the view model's reading state.
        IntensiveReadingSheet(
            currentSubtitle = selectedSubtitle.value?.text ?: "",//主语句
            currentTranslation = "",                        //翻译
            analysis = analyzingSentenceResult.value,
            notes = currentNotes.value,
            loading = intensiveReadingLoading.value,
            hasResult = currentIntensiveReading.value != null,
            onRequestSave = SubtitleReadingSaveAction(playerViewModel, analyzingSentenceResult, selectedSubtitle),
            onRequestDelete = SubtitleReadingDeleteAction(currentIntensiveReading, playerViewModel),
            onRequestAddNote = NoteAddAction(currentIntensiveReading, playerViewModel),
            onRequestUpdateNote = NoteEditAction(currentIntensiveReading, playerViewModel),
            onRequestDeleteNote = NoteRemoveAction(currentIntensiveReading, playerViewModel),
            onRequestAnalysis = {
                selectedSubtitle.value?.let { sub ->
                    playerViewModel.analyzeSubtitle(sub)
                }
            },
            onDismiss = {
                showIntensiveReadingSheet.value = false
                playerViewModel.clearIntensiveReading()
            }
        )
    }
}
