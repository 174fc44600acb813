/*
 * Lets the user pick a book file through the platform document picker and hands the chosen Uri to
 * onFilePicked, while the back arrow calls onBack. The launcher is registered once through
 * rememberLauncherForActivityResult, and the button starts it with a list of MIME types.
 */
package com.example.onebook.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 新增书籍: the system document picker; the picked file's Uri goes to onFilePicked.
 */
@Composable
fun AddBookScreen(onBack: () -> Unit, onFilePicked: (Uri) -> Unit) {
    // OpenDocument gives null when the user cancels the picker, so the let forwards only a real
    // Uri and a cancel does nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(onFilePicked)
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("新增书籍") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text("EPUB 会解析出章节，其他文件按原样保存", color = Color.Gray)
            Spacer(Modifier.height(16.dp))
            Button(onClick = { launcher.launch(arrayOf("application/epub+zip", "*/*")) }) { Text("选择文件") }
        }
    }
}
