/*
 * Renders a tappable list of chapter titles inside a lazy list and highlights the current chapter.
 * ChapterPickerItems serves as the LazyListScope content lambda and registers one item per title.
 * Each item's content builds a ChapterPickerItem from the same values and invokes it with the item
 * scope and index.
 */
package com.example.onebook.ui.readium

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Builds the chapter picker's list content. Every constructor value is passed unchanged to each
 * item's content, including dirty.
 */
internal class ChapterPickerItems(
    private val chapterTitles: List<String>,
    private val currentChapterIndex: Int,
    private val onChapterSelected: (Int) -> Unit,
    private val onDismissChapterPicker: () -> Unit,
    private val dirty: Int,
) : (LazyListScope) -> Unit {
    /**
     * The count is the list size, so an empty list registers no items; with a null key, Compose
     * keys items by position, so any item state follows its position and not its title.
     */
    override fun invoke(scope: LazyListScope) {
        // One list item per chapter title
        scope.items(count = chapterTitles.size, key = null, contentType = ChapterTitleContentType(chapterTitles),
        itemContent = { index ->
                ChapterPickerItem(
                    chapterTitles,
                    currentChapterIndex,
                    onChapterSelected,
                    onDismissChapterPicker,
                    dirty,
                )(this, index)
            }, )
    }
}

/** All chapter titles share one content type. */
internal class ChapterTitleContentType(private val items: List<String>) : (Int) -> Any? {
    /**
     * Every index returns the same null, whatever the items hold, so the lazy list can reuse any
     * row for any other.
     */
    override fun invoke(index: Int): Any? = null
}

/** One chapter title of the picker; dirty is the compose change mask the list was built with. */
internal class ChapterPickerItem(
    private val items: List<String>,
    private val currentChapterIndex: Int,
    private val onChapterSelected: (Int) -> Unit,
    private val onDismissChapterPicker: () -> Unit,
    private val dirty: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index lies in 0 until the counted size, so it stays in bounds while the list is
        // unchanged.
        val title = items[index]
        // With current 2 and five titles, only the third row is bold and uses the primary color; a
        // negative or too-large value highlights no row.
        val isCurrent = index == currentChapterIndex
        Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Selection is reported before the dismiss call, so the handler receives the
                    // index while the picker is still open.
                    onChapterSelected(index)
                    onDismissChapterPicker()
                }
                .padding(vertical = 12.dp),
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal
        )
    }
}
