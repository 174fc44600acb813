/*
 * Defines the app's fixed set of navigation destinations, each tying a route string to a title and
 * a Material icon. Screen is sealed and every destination is a singleton object, so a when over
 * Screen can be exhaustive.
 */
package com.example.onebook.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector) {
    /**
     * Four screens share Icons.Filled.List (Bookshelf, ChannelList, Reader, ReadiumReader), so
     * only the route or the object itself tells them apart.
     */
    object Bookshelf : Screen("bookshelf", "书籍", Icons.Filled.List)
    object ChannelList : Screen("channel_list", "频道订阅", Icons.Filled.List)
    object VideoList : Screen("video_list", "视频", Icons.Filled.Tv)
    object ChannelSearch : Screen("channel_search", "搜索频道", Icons.Filled.Add)
    object Vocabulary : Screen("vocabulary", "语料库", Icons.Filled.Star)
    object Profile : Screen("profile", "我的", Icons.Filled.Person)
    /**
     * Braced segments are route arguments, so the concrete destination is, for example,
     * video_player/42 with the id filled in.
     */
    object VideoPlayer : Screen("video_player/{videoId}", "播放", Icons.Filled.PlayArrow)
    object Reader : Screen("reader/{bookId}", "阅读", Icons.Filled.List)
    object ReadiumReader : Screen("readium_reader/{bookId}", "阅读(新)", Icons.Filled.List)
    object AddBook : Screen("add_book", "新增书籍", Icons.Filled.Add)
}
