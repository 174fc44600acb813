/*
 * Renders the AI model picker inside a settings column as a checklist that can be reordered by
 * dragging. Built-in model ids are merged with the user's custom models, and selected models are
 * listed first in their priority order. Checking a box, deleting a custom model or finishing a
 * drag writes a comma-joined string back through viewModel.updateSetting, and the list is redrawn
 * from the settings state. During a drag a local copy of the order is swapped row by row and is
 * only saved when the drag ends.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.ui.viewmodel.ReaderViewModel
import java.util.Collections

@Composable
internal fun ColumnScope.SettingsModelListContent(
    showAddDialog: MutableState<Boolean>,
    settings: State<ReaderSettings>,
    viewModel: ReaderViewModel
) {
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val systemModels = listOf("tencent/Hunyuan-MT-7B", "Qwen/Qwen2.5-7B-Instruct", "THUDM/glm-4-9b-chat")
        // Built-in ids come first, and distinct drops a custom model that repeats one, so each id
        // gets one row.
        val allModels = (systemModels + settings.value.aiCustomModels).distinct()

        if (allModels.isEmpty()) {
            Text("无可用模型", modifier = Modifier.padding(8.dp), color = Color.Gray)
        }

        // Selected models come first, in their priority order, followed by the rest
        val selectedSet = settings.value.aiSelectedModels.toSet()
        // Taking the selection order from aiSelectedModels keeps the priority order, and filtering
        // by allModels drops selected ids that no longer exist. For example, selected [B, X] with
        // all models [A, B, C] gives [B] then [A, C], so the list is [B, A, C].
        val sortedSelected = settings.value.aiSelectedModels.filter { it in allModels }
        val sortedUnselected = allModels.filter { it !in selectedSet }
        val displayList = sortedSelected + sortedUnselected

        // A value of -1 means no row is being dragged.
        var draggingItemIndex by remember { mutableIntStateOf(-1) }
        var dragOffset by remember { mutableFloatStateOf(0f) }
        val itemHeight = 56.dp
        val density = LocalDensity.current
        // The remembered copy is what the drag rearranges, so rows can move without a settings
        // write on every swap.
        var localList by remember { mutableStateOf(displayList) }

        // The copy is reloaded only while no drag is running, so a recomposition in the middle of
        // a drag does not undo the swaps made so far.
        LaunchedEffect(displayList) {
            if (draggingItemIndex == -1) localList = displayList
        }

        localList.forEachIndexed { index, model ->
            val isDragging = index == draggingItemIndex
            // Only the dragged row follows the finger, and its zIndex draws it above its
            // neighbours.
            val offset = if (isDragging) dragOffset else 0f
            val zIndex = if (isDragging) 1f else 0f

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .zIndex(zIndex)
                    .graphicsLayer { translationY = offset }
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                val isSelected = settings.value.aiSelectedModels.contains(model)
                // The index is -1 when the model is not selected, but it is shown only for
                // selected models, as a 1-based rank.
                val priorityIndex = settings.value.aiSelectedModels.indexOf(model)
                // A newly checked model is added at the end, so it gets the lowest priority.
                Checkbox(checked = isSelected, onCheckedChange = { checked ->
                    val current = settings.value.aiSelectedModels.toMutableList()
                    if (checked) { if (model !in current) current.add(model) } else current.remove(model)
                    viewModel.updateSetting("ai_selected_models", current.joinToString(","))
                })
                Text(if (isSelected) "$model (优先级: ${priorityIndex + 1})" else model, modifier = Modifier.weight(1f), fontSize = 14.sp)
                // Only custom models get a delete button. A deleted model that was still selected
                // is hidden by the filter above.
                if (model in settings.value.aiCustomModels) IconButton(onClick = {
                    viewModel.updateSetting("ai_custom_models", (settings.value.aiCustomModels - model).joinToString(","))
                }) { Icon(Icons.Default.Delete, null, tint = Color.Red) }
                Icon(Icons.Default.Menu, "Drag to reorder", Modifier.padding(start = 8.dp, end = 8.dp).size(24.dp).pointerInput(Unit) {
                    // At drag end only the selected models are saved, in their new order.
                    // Positions given to unselected rows are not stored.
                    detectDragGestures(onDragStart = { draggingItemIndex = index; dragOffset = 0f }, onDragEnd = { draggingItemIndex = -1; dragOffset = 0f; viewModel.updateSetting("ai_selected_models", localList.filter { it in settings.value.aiSelectedModels }.joinToString(",")) }, onDragCancel = { draggingItemIndex = -1; dragOffset = 0f }, onDrag = { change, dragAmount ->
                        change.consume(); dragOffset += dragAmount.y; val cur = draggingItemIndex
                        if (cur != -1) {
                            // Swap with the item the drag has moved over, measured in whole row heights
                            val rowHeightPx = with(density) { itemHeight.toPx() }
                            // The offset is cut down to whole rows. At 2x density a row is 112px,
                            // so an offset of 130px gives target cur+1 and leaves 18px. An offset
                            // of -120px gives cur-1.
                            val targetIndex = cur + (dragOffset / rowHeightPx).toInt()
                            if (targetIndex in localList.indices) {
                                val c = localList.toMutableList(); Collections.swap(c, cur, targetIndex); localList = c; draggingItemIndex = targetIndex; dragOffset -= (targetIndex - cur) * rowHeightPx
                            }
                        }
                    })
                }, tint = Color.Gray)
            }
        }
        // This button only sets showAddDialog to true.
        TextButton(onClick = { showAddDialog.value = true }) { Text("+ 添加自定义模型") }
    }
}
