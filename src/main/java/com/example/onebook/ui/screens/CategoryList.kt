/*
 * Renders a vertical radio-button list of categories for choosing a batch target, writing the
 * choice into mutable state that the caller reads. Only one category counts as selected at a time:
 * a row shows as selected only while its name equals the state's current value. Tapping the whole
 * row or the radio button writes the same value.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CategoryList(
    categories: State<List<String>>,
    batchTargetCategory: MutableState<String>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 全部 entry is filtered out, so it can never become the batch target. Reading
        // categories.value here makes the list recompose when the category state changes.
        categories.value.filter { it != "全部" }.forEach { category ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = { batchTargetCategory.value = category }),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = batchTargetCategory.value == category,
                    onClick = { batchTargetCategory.value = category }
                )
                Text(text = category)
            }
        }
    }
}
