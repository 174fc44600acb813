package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Speak icon of the sentence sheet's header. */
internal val FolioSheetSpeakIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.VolumeUp, contentDescription = "朗读")
}

/** Content of the insert button; a button's content runs in a RowScope. */
internal val FolioSheetInsertNoteLabel: @Composable RowScope.() -> Unit = {
    Text("插入笔记", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/** Saved reading: the tap deletes it. */
internal val FolioSheetSavedIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Bookmark, contentDescription = "取消收藏", tint = BrandGreen)
}

/** Unsaved reading: the tap saves it. */
internal val FolioSheetUnsavedIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.BookmarkBorder, contentDescription = "收藏精读")
}

internal val FolioSheetCloseIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭")
}

/** Runs the analysis again. */
internal val FolioSheetRetryIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = "重新分析")
}

/** Title and confirm icon of the note dialog. */
internal val FolioSheetNoteDialogTitle: @Composable () -> Unit = { Text("编辑笔记") }

internal val FolioSheetSaveNoteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Check, contentDescription = "保存")
}
