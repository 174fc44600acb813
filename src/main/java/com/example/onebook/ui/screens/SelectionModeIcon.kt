/*
 * Chooses the selection-mode icon and its content description from the flag: a close icon while
 * selecting, a check-circle otherwise.
 */
package com.example.onebook.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SelectionModeIcon(selectionModeState: MutableState<Boolean>) {
    // Reading the state value here makes this icon recompose whenever the mode flips.
    Icon(
        if (selectionModeState.value) Icons.Default.Close else Icons.Default.CheckCircle,
        contentDescription = if (selectionModeState.value) "取消选择" else "选择视频"
    )
}
