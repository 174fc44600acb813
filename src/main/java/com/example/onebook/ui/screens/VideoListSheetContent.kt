/*
 * Renders the add-video bottom sheet's three choices. Each choice first closes the sheet by
 * clearing showAddSheet and then starts its own path. The link choice only flips state, handing
 * control to whatever observes showLinkDialog. The two file choices start activity-result
 * launchers supplied by the caller, so their picked Uri arrives in the caller's result callbacks
 * and not here. The caller owns all the state and launchers, so this composable keeps none of its
 * own.
 */
package com.example.onebook.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * BottomSheet 内容：粘贴视频链接、打开本地文件、从相册/视频库选择。
 */
@Composable
internal fun ColumnScope.VideoListSheetContent(
    showAddSheet: MutableState<Boolean>,
    showLinkDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    localFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickMediaLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("添加视频", modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleLarge)
        
        ListItem(
            headlineContent = { Text("粘贴视频链接") },
            leadingContent = { Icon(Icons.Default.Link, null) },
            modifier = Modifier.clickable {
                showAddSheet.value = false
                // The sheet is closed before the dialog flag is raised, so the sheet and the link
                // dialog are never requested at the same time.
                showLinkDialog.value = true
            }
        )
        
        ListItem(
            headlineContent = { Text("打开本地文件") },
            leadingContent = { Icon(Icons.Default.FolderOpen, null) },
            modifier = Modifier.clickable {
                showAddSheet.value = false
                scope.launch {
                    localFileLauncher.launch(arrayOf("video/*"))
                }
            }
        )
        
        ListItem(
            headlineContent = { Text("相册/视频库") },
            leadingContent = { Icon(Icons.Default.VideoLibrary, null) },
            modifier = Modifier.clickable { 
                showAddSheet.value = false
                scope.launch { 
                    // VideoOnly restricts the system photo picker to videos. The chosen Uri goes
                    // to the launcher's result callback, or null if the user cancels.
                    pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                }
            }
        )

        // 底部留白
        Spacer(modifier = Modifier.height(32.dp))
    }
}
