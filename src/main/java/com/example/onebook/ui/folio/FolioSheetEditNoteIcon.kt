package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Small "Edit" icon; the tint comes from the surrounding content color. */
internal val FolioSheetEditNoteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Edit, contentDescription = "Edit",
            modifier = Modifier.size(16.dp))
}
