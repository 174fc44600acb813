/*
 * Shows one of two lists on a single screen, chosen by openChannel. With no channel open, it lists
 * the subscribed channels with move and unsubscribe buttons; with one open, it lists that
 * channel's videos and a footer. List data comes from the view model's flows, and the buttons pass
 * changes to view model methods, so the rows update when those flows emit. The back arrow and the
 * system back both close the open channel instead of leaving the route.
 */
package com.example.onebook.ui.navigation

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.ui.viewmodel.ChannelViewModel
import java.util.Collections

/**
 * Route body for channel_list: the subscribed channels (reorder, unsubscribe), and one channel's
 * videos 20 a page, each played or imported into the video library.
 */
@Composable
internal fun ChannelListContent(
    navController: NavHostController,
    viewModel: ChannelViewModel = hiltViewModel()
) {
    // Kept for the toast shown from the import callback.
    val context = LocalContext.current
    // Each collected flow recomposes the screen when it emits, so reordering, unsubscribing and
    // paging appear without any local copy of the lists.
    val channels by viewModel.subscribedChannels.collectAsState()
    val videos by viewModel.channelVideos.collectAsState()
    val isLoading by viewModel.isLoadingVideos.collectAsState()
    // Saved by id, so back from one of its videos the open channel shows again
    var openChannel by rememberSaveable(stateSaver = Saver<Channel?, Long>({ it?.id }, { id -> channels.find { it.id == id } })) {
        // On restore, the saved id is looked up in channels as collected at that moment; if no
        // channel has that id, the restore gives null and the channel list shows. Restoring does
        // not call loadChannelVideos.
        mutableStateOf<Channel?>(null)
    }
    // Enabled only while a channel is open, so on the channel list the system back goes to the
    // navigation stack as usual.
    BackHandler(enabled = openChannel != null) { openChannel = null }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(openChannel?.title ?: "频道订阅") },
            navigationIcon = {
                if (openChannel != null) IconButton(onClick = { openChannel = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
            },
            actions = {
                IconButton(onClick = { navController.navigate(Screen.ChannelSearch.route) }) { Icon(Icons.Default.Add, "搜索频道") }
            }
        )
    }) { padding ->
        val channel = openChannel
        // openChannel is a delegated var, so it is first copied into channel; the local val can be
        // smart-cast to non-null in the load-more call below.
        LazyColumn(Modifier.padding(padding)) {
            if (channel == null) {
                // Rows are keyed by channel id, so a moved channel keeps its row state instead of
                // being rebound by position.
                itemsIndexed(channels, key = { _, it -> it.id }) { index, item ->
                    ListItem(
                        headlineContent = { Text(item.title) },
                        supportingContent = { Text(item.description, maxLines = 2) },
                        leadingContent = { AsyncImage(item.thumbnailUrl, item.title, Modifier.size(48.dp)) },
                        trailingContent = {
                            Row {
                                // Moving up swaps a row with the one above it and sends the whole
                                // reordered list. For channels A, B, C, tapping up on C at index 2
                                // sends A, C, B. The button is disabled at index 0, so index minus
                                // one is never -1.
                                IconButton(onClick = { viewModel.updateChannelOrder(channels.swap(index, index - 1)) }, enabled = index > 0) {
                                    Icon(Icons.Default.KeyboardArrowUp, "上移")
                                }
                                // Disabled on the last row, so index plus one stays inside the
                                // list.
                                IconButton(onClick = { viewModel.updateChannelOrder(channels.swap(index, index + 1)) }, enabled = index < channels.lastIndex) {
                                    Icon(Icons.Default.KeyboardArrowDown, "下移")
                                }
                                IconButton(onClick = { viewModel.unsubscribe(item) }) { Icon(Icons.Default.Delete, "取消订阅") }
                            }
                        },
                        modifier = Modifier.clickable {
                            // The screen switches mode at once and the first page is requested;
                            // the video rows show whatever channelVideos currently holds.
                            openChannel = item
                            viewModel.loadChannelVideos(item)
                        }
                    )
                }
            } else {
                items(videos) { video ->
                    ListItem(
                        headlineContent = { Text(video.title, maxLines = 2) },
                        leadingContent = { AsyncImage(video.thumbUrl, video.title, Modifier.size(96.dp, 54.dp)) },
                        trailingContent = {
                            IconButton(onClick = {
                                viewModel.importVideo(video) { Toast.makeText(context, "已导入视频库", Toast.LENGTH_SHORT).show() }
                            }) { Icon(Icons.Default.Download, "导入") }
                        },
                        modifier = Modifier.clickable {
                            // A row tap imports the video and then navigates to the player with
                            // the id the callback receives. The download button also imports, but
                            // it only shows a toast.
                            viewModel.importVideo(video) { id -> navController.navigate("video_player/$id") }
                        }
                    )
                }
                // In video mode the footer is always the last item: a spinner while a page loads,
                // otherwise a button that asks for the next page with isLoadMore set.
                item {
                    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                        if (isLoading) CircularProgressIndicator()
                        else TextButton(onClick = { viewModel.loadChannelVideos(channel, isLoadMore = true) }) { Text("加载更多") }
                    }
                }
            }
        }
    }
}

/**
 * Returns a swapped copy and leaves the receiver unchanged. Collections.swap throws
 * IndexOutOfBoundsException for an index outside the list, and the enabled checks above keep both
 * indices valid.
 */
private fun List<Channel>.swap(i: Int, j: Int): List<Channel> = toMutableList().also { Collections.swap(it, i, j) }
