package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the intensive reading sheet. */
object FolioSheetSlots {
    internal val speakIcon: @Composable () -> Unit = FolioSheetSpeakIcon

    internal val savedIcon: @Composable () -> Unit = FolioSheetSavedIcon

    internal val unsavedIcon: @Composable () -> Unit = FolioSheetUnsavedIcon

    internal val closeIcon: @Composable () -> Unit = FolioSheetCloseIcon

    internal val retryIcon: @Composable () -> Unit = FolioSheetRetryIcon

    internal val noteDialogTitle: @Composable () -> Unit = FolioSheetNoteDialogTitle

    /**
     * editNoteIcon and deleteNoteIcon are the 16 dp Edit and Delete icons of a note.
     */
    internal val editNoteIcon: @Composable () -> Unit = FolioSheetEditNoteIcon

    internal val deleteNoteIcon: @Composable () -> Unit = FolioSheetDeleteNoteIcon

    internal val saveNoteIcon: @Composable () -> Unit = FolioSheetSaveNoteIcon

    /**
     * Only this entry takes a RowScope receiver, so it can be invoked only inside a Row's content.
     */
    internal val insertNoteLabel: @Composable RowScope.() -> Unit = FolioSheetInsertNoteLabel
}
