package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small "Delete" icon; the tint comes from the surrounding content color. */
internal val FolioSheetDeleteNoteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Delete, contentDescription = "Delete",
            modifier = Modifier.size(16.dp))
}
