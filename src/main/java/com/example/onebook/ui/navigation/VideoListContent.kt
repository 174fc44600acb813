package com.example.onebook.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.example.onebook.ui.screens.VideoListScreen

/**
 * Route `video_list`: the library; a video opens at its start in the player.
 */
@Composable
fun VideoListContent(navController: NavHostController) {
    VideoListScreen(onVideoClick = { video -> navController.navigate("video_player/${video.id}") })
}
