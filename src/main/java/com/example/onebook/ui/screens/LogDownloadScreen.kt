/*
 * Reads the log files once, when the screen first composes, and copies a chosen one out through
 * the system create-document picker. Tapping a row's download icon stores that file in pending and
 * then launches the picker with the file name as the suggested title. The result callback reads
 * the file back from pending, so that assignment must come before launch.
 */
package com.example.onebook.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.io.File

/**
 * 日志: the files OneBookDiag and FolioTraceLogger write under filesDir/folio_logs, newest first;
 * each can be saved to a place the user picks.
 */
@Composable
fun LogDownloadScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // listFiles() gives null if the folder is missing, and orEmpty() turns that into the
    // empty-list row. Because the list is remembered, logs written while the screen stays open are
    // not listed.
    val logs = remember { File(context.filesDir, "folio_logs").listFiles().orEmpty().sortedByDescending { it.lastModified() } }
    var pending by remember { mutableStateOf<File?>(null) }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        val file = pending
        // A null uri means the picker was cancelled, so nothing is written and no toast shows.
        if (uri != null && file != null) {
            // use closes both streams after copyTo has written the whole file.
            context.contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } }
            Toast.makeText(context, "已保存 ${file.name}", Toast.LENGTH_SHORT).show()
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("日志") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        })
    }) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            if (logs.isEmpty()) item { ListItem(headlineContent = { Text("暂无日志") }) }
            // Sizes round up to whole kilobytes: 1 byte gives (1 + 1023) / 1024 = 1 KB, 1025 bytes
            // give 2 KB, and an empty file shows 0 KB.
            items(logs) { file ->
                ListItem(
                    headlineContent = { Text(file.name) },
                    supportingContent = { Text("${(file.length() + 1023) / 1024} KB") },
                    trailingContent = {
                        IconButton(onClick = { pending = file; saveLauncher.launch(file.name) }) { Icon(Icons.Default.Download, "下载") }
                    }
                )
            }
        }
    }
}
