/*
 * Shows the profile page, with a tappable avatar, the nickname and an edit button, four reading
 * statistics and a list of links to other pages. Every displayed value is collected from
 * ProfileViewModel's flows, and the statistics are asked to refresh once when the screen enters
 * composition. A picked photo's uri goes to SaveAvatarAction on a coroutine tied to this screen.
 * The nickname dialog writes through viewModel.updateUserName and then closes itself. The small
 * action classes used as click handlers each carry the nav controller, launcher or state holder
 * they need.
 */
package com.example.onebook.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.onebook.ui.viewmodel.ProfileViewModel
import java.io.File
import kotlinx.coroutines.launch

/**
 * 我的: name and avatar, reading totals, and the links to the five profile pages.
 */
@Composable
fun ProfileScreen(navController: NavController, viewModel: ProfileViewModel = hiltViewModel()) {
    val context = LocalContext.current
    // The scope is tied to this composition, so an avatar save still running when the screen
    // leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    val userName by viewModel.userName.collectAsState()
    val avatar by viewModel.userAvatarUri.collectAsState()
    val totalDuration by viewModel.totalDuration.collectAsState()
    val notesCount by viewModel.notesCount.collectAsState()
    val readBooksCount by viewModel.readBooksCount.collectAsState()
    val streakDays by viewModel.streakDays.collectAsState()
    // This is kept as a MutableState object rather than a delegated var, so that the holder itself
    // can be handed to ShowEditNameDialogAction.
    val showEditName = remember { mutableStateOf(false) }
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) scope.launch { SaveAvatarAction(context, uri, viewModel).run() }
    }
    // It is keyed on Unit, so the refresh runs once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refreshStats() }

    // Each label is paired with the click handler of its row, and the list is built again on every
    // recomposition.
    val links = listOf(
        "阅读统计" to NavigateToStatsAction(navController),
        "AI 设置" to NavigateToSettingsAction(navController),
        "关于" to NavigateToAboutAction(navController),
        "联系开发者" to NavigateToContactAction(navController),
        "日志" to NavigateToLogsAction(navController)
    )
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // As a File it is cached under its path and modified time, so a new pick shows.
                AsyncImage(
                    model = avatar?.let(::File),
                    contentDescription = "头像",
                    modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFE0E0E0))
                        .clickable(onClick = PhotoPickerLaunchAction(photoPickerLauncher)),
                    fallback = rememberVectorPainter(Icons.Default.Person),
                    contentScale = ContentScale.Crop
                )
                Text(userName, Modifier.padding(start = 16.dp), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = ShowEditNameDialogAction(showEditName)) { Icon(Icons.Default.Edit, "修改昵称") }
            }
        }
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.SpaceAround) {
                // totalDuration is treated as milliseconds. For 5,400,000, 5,400,000 / 3,600,000 =
                // 1 hour and 5,400,000 / 60,000 % 60 = 30 minutes, shown as 1小时30分; seconds are
                // dropped.
                ProfileStat("${totalDuration / 3_600_000}小时${totalDuration / 60_000 % 60}分", "阅读时长")
                ProfileStat("$notesCount", "笔记")
                ProfileStat("$readBooksCount", "读完")
                ProfileStat("$streakDays 天", "连续阅读")
            }
        }
        // Destructuring the pair gives each row its label and the handler that runs when the row
        // is tapped.
        items(links) { (label, action) ->
            ListItem(
                headlineContent = { Text(label) },
                trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) },
                modifier = Modifier.clickable(onClick = action)
            )
        }
    }

    // The dialog sits outside the LazyColumn, so it is composed only while the flag is true.
    if (showEditName.value) {
        // The draft is seeded with the current name each time the dialog opens. remember keeps the
        // user's edits across recompositions, and closing the dialog drops the draft, so the next
        // opening starts from the saved name.
        val text = remember { mutableStateOf(userName) }
        AlertDialog(
            onDismissRequest = { showEditName.value = false },
            title = { Text("修改昵称") },
            text = { OutlinedTextField(text.value, EditNameTextUpdater(text), singleLine = true) },
            confirmButton = {
                TextButton(onClick = EditNameConfirmAction({ viewModel.updateUserName(it); showEditName.value = false }, text)) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showEditName.value = false }) { Text("取消") } }
        )
    }
}

/**
 * Places the value above its label, both centred in one column.
 */
@Composable
private fun ProfileStat(value: String, label: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleMedium)
        Text(label, fontSize = 12.sp, color = Color.Gray)
    }
}
