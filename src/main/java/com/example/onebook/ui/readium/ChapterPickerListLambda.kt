package com.example.onebook.ui.readium

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.internal.Lambda

/**
 * Builds the chapter picker's list content. Every constructor value is passed unchanged to each
 * item's content, including dirty1.
 */
internal class ChapterPickerListLambda(
    private val chapterTitles: List<String>,
    private val currentChapterIndex: Int,
    private val onChapterSelected: (Int) -> Unit,
    private val onDismissChapterPicker: () -> Unit,
    private val dirty1: Int,
) : Lambda(
    1
), Function1<LazyListScope, Unit> {
    /**
     * Adds exactly chapterTitles.size items, so an empty list shows nothing. With a null key,
     * items are identified by position, not by title.
     */
    override fun invoke(p1: LazyListScope) {
        val lazyColumn = p1
        val chapterTitles = this.chapterTitles
        val currentChapterIndex = this.currentChapterIndex
        val onChapterSelected = this.onChapterSelected
        val onDismissChapterPicker = this.onDismissChapterPicker
        val dirty = this.dirty1
        val items = chapterTitles
        // One list item per chapter title
        lazyColumn.items(count = items.size, key = null as Function1<Int, Any>?, contentType = ChapterTitleTypeLambda(items),
        itemContent =
            composableLambdaInstance(
                -1091073711,
                true,
                ChapterItemContentLambda(
                    items,
                    currentChapterIndex,
                    onChapterSelected,
                    onDismissChapterPicker,
                    dirty,
                )
            ), )
    }
}
