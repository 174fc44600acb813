/*
 * Builds the app's navigation graph with the bookshelf as the start destination and maps each
 * route to its content composable, passing the shared NavHostController down so screens navigate
 * among themselves. One BookshelfViewModel, scoped to the hosting activity, goes only to the
 * vocabulary, bookshelf and add-book destinations. The reader and video routes declare typed path
 * and query arguments. VideoPlayerLoader fetches a video by id and shows VideoPlayerScreen once it
 * is available, with a placeholder text until then.
 */
package com.example.onebook.ui.navigation

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.diagnostic.OneBookDiag
import com.example.onebook.ui.screens.VideoPlayerScreen
import com.example.onebook.ui.viewmodel.BookshelfViewModel
import com.example.onebook.ui.viewmodel.VideoViewModel

@Composable
fun OneBookNavHost(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The `as` cast throws ClassCastException if the composition's context is not a
    // ComponentActivity, so this host must run directly inside one.
    val activity = context as ComponentActivity
    
    // 共享同一个ViewModel实例，这样书架状态可以在页面间同步
    val bookshelfViewModel: BookshelfViewModel = hiltViewModel(activity)

    NavHost(
        navController = navController,
        startDestination = Screen.Bookshelf.route, // 默认显示书架
        modifier = modifier
    ) {
        composable(Screen.Vocabulary.route) {
            VocabularyContent(
                bookshelfViewModel = bookshelfViewModel,
                context = context,
                navController = navController
            )
        }
        composable(Screen.Bookshelf.route) {
            BookshelfContent(
                bookshelfViewModel = bookshelfViewModel,
                navController = navController,
                context = context
            )
        }
        composable(Screen.AddBook.route) {
            AddBookContent(
                bookshelfViewModel = bookshelfViewModel,
                navController = navController
            )
        }
        composable(Screen.Profile.route) {
            ProfileContent(navController = navController)
        }
        // These profile sub-pages use literal route strings, so navigate calls must spell them
        // exactly the same way.
        composable("profile/stats") {
            ProfileStatsContent(navController = navController)
        }
        composable("profile/settings") {
            ProfileSettingsContent(navController = navController)
        }
        composable("profile/about") {
            ProfileAboutContent(navController = navController)
        }
        composable("profile/contact") {
            ProfileContactContent(navController = navController)
        }
        composable("profile/logs") {
            ProfileLogsContent(navController = navController)
        }
        // Only bookId is a required path segment; each query argument may be omitted and then
        // takes its default, so "reader/5" yields bookId 5, chapterPath null, targetSentence null
        // and preventUpdateProgress false.
        composable(
            route = "reader/{bookId}?chapterPath={chapterPath}&targetSentence={targetSentence}&preventUpdateProgress={preventUpdateProgress}",
            arguments = listOf(
                navArgument("bookId") { type = NavType.LongType },
                navArgument("chapterPath") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("targetSentence") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                },
                navArgument("preventUpdateProgress") {
                    type = NavType.BoolType
                    defaultValue = false
                }
            )
        ) {
            ReaderContent(navController = navController)
        }
        // This route accepts only bookId and chapterPath, so a targetSentence or
        // preventUpdateProgress query here is not declared as an argument.
        composable(
            route = "readium_reader/{bookId}?chapterPath={chapterPath}",
            arguments = listOf(
                navArgument("bookId") { type = NavType.LongType },
                navArgument("chapterPath") {
                    type = NavType.StringType
                    nullable = true
                    defaultValue = null
                }
            )
        ) {
            ReadiumReaderContent(navController = navController)
        }
        composable(Screen.VideoList.route) {
            VideoListContent(navController = navController)
        }
        composable(Screen.ChannelList.route) {
            ChannelListContent(navController = navController)
        }
        composable(Screen.ChannelSearch.route) {
            ChannelSearchContent(navController = navController)
        }
        // startTime defaults to 0L, so "video_player/7" opens video 7 with startTime 0.
        composable(
            route = "video_player/{videoId}?startTime={startTime}",
            arguments = listOf(
                navArgument("videoId") { type = NavType.LongType },
                navArgument("startTime") {
                    type = NavType.LongType
                    defaultValue = 0L
                }
            )
        ) {
            VideoPlayerContent(navController = navController)
        }
    }
}

/**
 * Resolves videoId to a VideoResource through the ViewModel and shows the player once it arrives;
 * onBack and onNavigateToSettings pass straight through to VideoPlayerScreen's onBack and
 * onSettingsClick.
 */
@Composable
fun VideoPlayerLoader(
    videoId: Long,
    startTime: Long = 0L,
    onBack: () -> Unit,
    onNavigateToSettings: () -> Unit,
    videoViewModel: VideoViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Keyed on both arguments, the entry log is written once per distinct pair rather than on
    // every recomposition.
    LaunchedEffect(videoId, startTime) {
        OneBookDiag.i("NavVideo", "VideoPlayerLoader enter videoId=$videoId startTime=$startTime ${OneBookDiag.deviceSummary(context)}")
    }
    // The producer is keyed only on videoId, so a change in startTime alone does not reload the
    // video; the value stays null until loadVideoForPlayback returns.
    val video = produceState<VideoResource?>(initialValue = null, videoId) {
        value = videoViewModel.loadVideoForPlayback(videoId)
    }.value

    LaunchedEffect(video) {
        // The title is cut to its first 48 characters to keep the log line short.
        video?.let { OneBookDiag.i("NavVideo", "showing VideoPlayerScreen id=${it.id} title=${it.title.take(48)}") }
    }
    
    // A null video means either the load has not finished or it returned null, and both cases show
    // the same placeholder below.
    if (video != null) {
        VideoPlayerScreen(
            video = video,
            startTime = startTime,
            onBack = onBack,
            onSettingsClick = onNavigateToSettings
        )
    } else {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Loading or Video Not Found")
        }
    }
}
