/*
 * Draws the bookshelf header as a 48 dp bar below the status bar, with a centred bold title and a
 * row of actions pinned to the right edge. Each action works in one of three ways: the scan button
 * calls the view model directly, the add button calls the supplied navigation callback, and the
 * menu entries flip flags in MutableState objects that the caller owns. This class only sets
 * showClearDialog to true and never reads or clears it. showMenu is both read and written here, to
 * open and close the overflow menu.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.onebook.ui.viewmodel.BookshelfViewModel

internal class BookshelfTopBar(
    private val showMenu: MutableState<Boolean>,
    private val onNavigateToAddBook: () -> Unit,
    private val viewModel: BookshelfViewModel,
    private val showClearDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // TopStart is only the default alignment. Both children override it with their own align
        // modifiers, so the title stays centred in the full width whatever the width of the action
        // row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .height(48.dp)
                .padding(horizontal = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = "书籍",
                modifier = Modifier.align(Alignment.Center),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // The row sits at the right edge, and Arrangement.Start keeps the icons in declaration
            // order: scan, more, then add.
            Row(
                modifier = Modifier.align(Alignment.CenterEnd),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The view model is called directly, with no local loading or confirmation state.
                IconButton(onClick = {
                    viewModel.scanStorageBooks()
                }) {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = "扫描"
                    )
                }

                IconButton(onClick = { showMenu.value = true }) {

                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "更多" // 无障碍标记
                    )
                }

                // expanded reads showMenu directly, so the menu opens when the more button sets
                // the flag, and a dismissal such as a tap outside sets it back to false.
                DropdownMenu(
                    expanded = showMenu.value,
                    onDismissRequest = { showMenu.value = false }
                ) {
                    DropdownMenuItem(
                        text = { Text("导入书籍") },
                        onClick = {
                            showMenu.value = false
                        }
                    )
                    // Both writes happen in one click, so the menu closes in the same step that
                    // requests the confirmation dialog.
                    DropdownMenuItem(
                        text = { Text("清空书架") },
                        onClick = {
                            showClearDialog.value = true
                            showMenu.value = false
                        }
                    )
                }

                // The callback is passed as onClick unchanged, so navigation happens without
                // touching any state here.
                IconButton(onClick = onNavigateToAddBook) {
                    Icon(
                        imageVector = Icons.Default.Add,
                        contentDescription = "添加"
                    )
                }
            }
        }

    }
}
