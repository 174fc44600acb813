/*
 * Draws the save toggle's icon from a shared boolean state: a filled amber star when the word is
 * saved, an outlined gray star otherwise. Because it reads that state during composition, any
 * change to the flag redraws the icon.
 */
package com.example.onebook.ui.folio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class SaveVocabularyIcon(
    private val isSaved: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(
            imageVector = if (isSaved.value) Icons.Default.Star else Icons.Default.StarBorder,
            contentDescription = "Save",
            tint = if (isSaved.value) Color(0xFFFFC107) else Color.Gray
        )
    }
}
