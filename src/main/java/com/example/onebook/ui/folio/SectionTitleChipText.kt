/*
 * Renders a section title as label text in the caller's color at 13sp semibold, with 10dp of
 * horizontal and 5dp of vertical padding around the text inside its container.
 */
package com.example.onebook.ui.folio

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun SectionTitleChipText(
    text: String,
    contentColor: Color
) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = contentColor,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
