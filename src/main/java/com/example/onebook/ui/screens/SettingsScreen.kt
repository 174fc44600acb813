/*
 * Edits the AI connection settings. The API key and base URL live in local text state seeded from
 * the view model's readerSettings, while the model list and the add-model dialog read and write
 * the view model directly. Pressing the button sends the trimmed key, the trimmed URL and the
 * stored selected models to verifyConnection. verificationState then drives the spinner, success
 * or error line, and verificationLogs adds one line per entry. Leaving the screen resets the
 * verification state, so a later visit starts without the old result.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.onebook.R
import com.example.onebook.ui.viewmodel.ReaderViewModel
import com.example.onebook.ui.viewmodel.ReaderViewModel.VerificationResult

/**
 * AI 设置: API key, base URL, the models in priority order, and a verify run that logs each
 * model's reply. onBack is the host's way back (popping the nav stack, or finishing
 * AiConfigActivity).
 */
@Composable
fun SettingsScreen(
    navController: NavController,
    viewModel: ReaderViewModel = hiltViewModel(),
    onBack: () -> Unit = PopBackStackAction(navController)
) {
    // Kept as a State rather than delegated, so it can be handed to SettingsModelListContent and
    // read as settings.value inside click handlers at click time.
    val settings = viewModel.readerSettings.collectAsState()
    val verification by viewModel.verificationState.collectAsState()
    val logs by viewModel.verificationLogs.collectAsState()
    // The fields start from the stored values and follow them when they change.
    var apiKey by remember(settings.value.aiApiKey) { mutableStateOf(settings.value.aiApiKey) }
    // Because remember is keyed on the stored URL, a change to the stored value replaces whatever
    // has been typed here but not yet sent.
    var baseUrl by remember(settings.value.aiBaseUrl) { mutableStateOf(settings.value.aiBaseUrl) }
    val showAddDialog = remember { mutableStateOf(false) }
    // Keyed on Unit, so the effect is set up once per entry into composition. Its onDispose resets
    // the verification state when the screen leaves.
    DisposableEffect(Unit) { onDispose { viewModel.resetVerificationState() } }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("AI 设置") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF2196F3), titleContentColor = Color.White)
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The typed key stays local. It reaches the view model only through verifyConnection
            // when the button below is pressed.
            OutlinedTextField(apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("API Key") }, singleLine = true)
            OutlinedTextField(baseUrl, { baseUrl = it }, Modifier.fillMaxWidth(), label = { Text("Base URL") }, singleLine = true)
            Text("如何获取 API Key", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // Three (drawable, caption) pairs. Each caption is both the image's content
                // description and the text under it.
                listOf(R.drawable.img_register to "1. 注册账号", R.drawable.img_find_api_key to "2. 找到 API 密钥", R.drawable.img_copy_api_key to "3. 复制 Key")
                    .forEach { (image, caption) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Image(painterResource(image), caption, Modifier.size(80.dp))
                            Text(caption, fontSize = 12.sp)
                        }
                    }
            }
            Text("模型（勾选启用，拖动排序）", style = MaterialTheme.typography.titleSmall)
            // showAddDialog is passed in as the holder itself. When it becomes true, the dialog at
            // the end of this function opens.
            SettingsModelListContent(showAddDialog, settings, viewModel)
            // Disabled while verification is Loading, so a second run cannot start mid-check. The
            // models are read from settings at click time, not copied earlier.
            Button(
                onClick = { viewModel.verifyConnection(apiKey.trim(), baseUrl.trim(), settings.value.aiSelectedModels) },
                enabled = verification != VerificationResult.Loading,
                modifier = Modifier.fillMaxWidth()
            ) { Text("保存并验证") }
            // Binding verification to state lets the Error branch read its message. Idle draws
            // nothing.
            when (val state = verification) {
                VerificationResult.Loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                VerificationResult.Success -> Text("验证完成", color = Color(0xFF4CAF50))
                is VerificationResult.Error -> Text(state.message, color = Color.Red)
                VerificationResult.Idle -> Unit
            }
            // One line per log entry, with a check mark in green or a cross in red, followed by
            // the model and its reply.
            logs.forEach { entry ->
                Text(
                    "${if (entry.isSuccess) "✓" else "✗"} ${entry.model}: ${entry.response}",
                    color = if (entry.isSuccess) Color(0xFF4CAF50) else Color.Red,
                    fontSize = 13.sp
                )
            }
        }
    }

    // Placed outside the Scaffold, so the dialog overlays the whole screen.
    if (showAddDialog.value) {
        // Remembered inside the if block, so the name is dropped when the dialog closes and a
        // reopened dialog starts empty.
        var name by remember { mutableStateOf("") }
        // Blank input is ignored. Otherwise the trimmed name is appended to aiCustomModels and the
        // whole list is written back as one comma-joined string, e.g. ["a/b"] plus "c/d" gives
        // "a/b,c/d". Duplicates are not checked. The dialog closes in both cases.
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("添加自定义模型") },
            text = { OutlinedTextField(name, { name = it }, singleLine = true, placeholder = { Text("org/model-name") }) },
            confirmButton = {
                TextButton(onClick = {
                    if (name.isNotBlank()) viewModel.updateSetting("ai_custom_models", (settings.value.aiCustomModels + name.trim()).joinToString(","))
                    showAddDialog.value = false
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("取消") } }
        )
    }
}
