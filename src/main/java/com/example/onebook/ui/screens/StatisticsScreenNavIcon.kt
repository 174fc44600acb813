/*
 * A back-arrow button that calls the onBack lambda passed in by the caller on each click.
 */
package com.example.onebook.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun StatisticsScreenNavIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // "Back" is the content description that accessibility services read out.
        Icon(Icons.Default.ArrowBack, "Back")
    }
}
