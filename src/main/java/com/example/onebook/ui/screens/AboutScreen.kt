/*
 * Shows the app's about page: a scaffold with a blue top bar whose navigation icon comes from
 * NavigationIconContent, then a centred column with the app name, the installed version and a card
 * filled by ReleaseNotesCardContent.
 */
package com.example.onebook.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.example.onebook.BuildConfig

/**
 * 关于: the installed version and the release-notes card.
 */
@Composable
fun AboutScreen(navController: NavController) {
    // The scaffold padding comes before the 16dp padding and the scroll, so the content starts
    // below the top bar and a long release-notes card scrolls inside the padded area.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("关于") },
            navigationIcon = { NavigationIconContent(navController)() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF2196F3), titleContentColor = Color.White)
        )
    }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("OneBook", style = MaterialTheme.typography.headlineMedium)
            // VERSION_NAME is fixed at build time, so the label always shows the build that is
            // installed, with a "v" in front.
            Text("当前版本 v${BuildConfig.VERSION_NAME}", color = Color.Gray)
            // ReleaseNotesCardContent is passed as the card's content slot, so it renders inside
            // the card at the full column width.
            Card(Modifier.fillMaxWidth(), content = ReleaseNotesCardContent)
        }
    }
}
