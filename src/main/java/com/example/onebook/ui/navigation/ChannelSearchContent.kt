/*
 * Lets the user type a keyword or a channel link, run a search, and subscribe to any channel
 * found. The query lives in saveable local state, while the results, the searching flag and the
 * subscription list come from view model flows. A subscribe updates the matching row's button once
 * the subscribed flow emits. Search results are cleared when the screen leaves composition.
 */
package com.example.onebook.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.onebook.ui.viewmodel.ChannelViewModel

/**
 * Route body for channel_search: a keyword or a channel URL, the channels found, and subscribe.
 */
@Composable
internal fun ChannelSearchContent(
    navController: NavHostController,
    viewModel: ChannelViewModel = hiltViewModel()
) {
    // rememberSaveable keeps the typed query across configuration changes and activity recreation.
    var query by rememberSaveable { mutableStateOf("") }
    val results by viewModel.searchResults.collectAsState()
    val isSearching by viewModel.isSearching.collectAsState()
    val subscribed by viewModel.subscribedChannels.collectAsState()
    // The effect starts once on entry, and its onDispose clears the shared search results, so the
    // next visit does not show the previous search.
    DisposableEffect(Unit) { onDispose { viewModel.clearSearchResults() } }

    Scaffold(topBar = {
        TopAppBar(title = { Text("搜索频道") }, navigationIcon = {
            IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
        })
    }) { padding ->
        Column(Modifier.padding(padding).padding(horizontal = 16.dp)) {
            // A search starts only from the trailing button, and the query is trimmed first: "
            // abc " is sent as "abc". The button is disabled for a blank query and while a search
            // runs, so this screen never starts a second search before the first one ends.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("关键词或频道链接") },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { viewModel.searchChannels(query.trim()) }, enabled = query.isNotBlank() && !isSearching) {
                        Icon(Icons.Default.Search, "搜索")
                    }
                }
            )
            // The bar sits above the list, so earlier results stay visible while a new search
            // runs.
            if (isSearching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(vertical = 8.dp))
            LazyColumn {
                // Rows have no key, so they are matched to results by position.
                items(results) { channel ->
                    // A channel counts as subscribed when its feed URL is already stored.
                    val isSubscribed = subscribed.any { it.url == channel.url }
                    // The supporting text drops whichever of lastUpdated and description is blank
                    // and joins the rest with a line break; if both are blank, the Text is empty.
                    // The subscribe button is disabled once a stored channel has the same URL.
                    ListItem(
                        headlineContent = { Text(channel.title) },
                        // VideoParser puts the subscriber text in lastUpdated.
                        supportingContent = {
                            Text(listOf(channel.lastUpdated, channel.description).filter { it.isNotBlank() }.joinToString("\n"), maxLines = 3)
                        },
                        leadingContent = { AsyncImage(channel.thumbnailUrl, channel.title, Modifier.size(48.dp).clip(CircleShape)) },
                        trailingContent = {
                            Button(onClick = { viewModel.subscribe(channel) }, enabled = !isSubscribed) {
                                Text(if (isSubscribed) "已订阅" else "订阅")
                            }
                        }
                    )
                }
            }
        }
    }
}
