package com.example.onebook.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/**
 * Route `video_player/{videoId}?startTime={startTime}`: reads both arguments from this
 * destination's back stack entry and loads the video.
 */
@Composable
fun VideoPlayerContent(navController: NavHostController) {
    val arguments = remember(navController) { navController.currentBackStackEntry?.arguments }
    VideoPlayerLoader(
        videoId = arguments?.getLong("videoId") ?: 0L,
        startTime = arguments?.getLong("startTime") ?: 0L,
        onBack = { navController.popBackStack() },
        onNavigateToSettings = { navController.navigate("profile/settings") }
    )
}
