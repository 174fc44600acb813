/*
 * Backs the channel screens: it exposes subscribed channels, runs channel searches through
 * VideoParser, and pages a selected channel's feed into the channel video store. Selecting a
 * channel sets _selectedChannelId, and channelVideos follows it with flatMapLatest, so pages
 * fetched by fetchVideos reach the UI through the DAO's flow rather than being returned. A
 * load-more request uses the size of channelVideos as its offset. Appended pages get order values
 * above the channel's maximum, while reloaded first pages get values below its minimum. Searches
 * and feed fetches each keep a single job, which is cancelled when a newer one starts.
 */
package com.example.onebook.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.onebook.data.local.dao.ChannelDao
import com.example.onebook.data.local.dao.ChannelVideoDao
import com.example.onebook.data.local.dao.VideoResourceDao
import com.example.onebook.data.local.entities.Channel
import com.example.onebook.data.local.entities.ChannelVideo
import com.example.onebook.data.local.entities.VideoResource
import com.example.onebook.utils.VideoParser
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

@HiltViewModel
class ChannelViewModel @Inject constructor(
    private val channelDao: ChannelDao,
    private val videoDao: VideoResourceDao,
    private val channelVideoDao: ChannelVideoDao,
    private val videoParser: VideoParser
) : ViewModel() {

    /**
     * Collection starts with the first subscriber and then stays active in viewModelScope; until
     * the DAO emits, the value is an empty list.
     */
    val subscribedChannels: StateFlow<List<Channel>> = channelDao.getAllChannels()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    private val _searchResults = MutableStateFlow<List<Channel>>(emptyList())
    val searchResults: StateFlow<List<Channel>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    private val _selectedChannelId = MutableStateFlow<Long?>(null)

    @OptIn(ExperimentalCoroutinesApi::class)
    val channelVideos: StateFlow<List<VideoResource>> =
        _selectedChannelId.flatMapLatest { id ->
            if (id == null) {
                // With no channel selected, the list is empty, so switching away from a channel
                // drops the previous channel's videos at once.
                flowOf(emptyList())
            } else {
                // The list keeps the order the DAO emits, and its size is what loadChannelVideos
                // later uses as the next offset.
                channelVideoDao.getVideosByChannel(id).map { list ->
                    list.map { channelVideo ->
                        // 将 ChannelVideo 转换为 VideoResource
                        VideoResource(
                            channelVideo.id,
                            channelVideo.title,
                            channelVideo.duration,
                            channelVideo.thumbUrl,
                            null,
                            null,
                            null,
                            channelVideo.channelId,
                            "YouTube",
                            "",
                            channelVideo.sourceUrl,
                            null
                        )
                    }
                }
            }
        }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // 分页加载相关状态
    private val PAGE_SIZE = 20
    private val _isLoadingVideos = MutableStateFlow(false)
    val isLoadingVideos: StateFlow<Boolean> = _isLoadingVideos.asStateFlow()
    
    /**
     * Turns false only when a load-more page comes back empty, and resets only when a different
     * channel is selected.
     */
    private var hasMoreVideos = true
    private var loadVideosJob: Job? = null
    private var searchJob: Job? = null

    fun searchChannels(query: String) {
        // A new search cancels the one still running, so an older query's results never replace
        // the newer ones.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _isSearching.value = true
            try {
                val results = videoParser.searchChannels(query)
                _searchResults.value = results
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed search shows no results instead of the previous ones.
                e.printStackTrace()
                _searchResults.value = emptyList()
            } finally {
                // A cancelled search leaves the searching flag to the newer one that replaced it,
                // which may still run.
                if (isActive) _isSearching.value = false
            }
        }
    }

    /**
     * Fire-and-forget: the caller gets no result and no error from the insert.
     */
    fun subscribe(channel: Channel) {
        viewModelScope.launch {
            channelDao.insertChannel(channel)
        }
    }

    fun unsubscribe(channel: Channel) {
        viewModelScope.launch {
            channelDao.deleteChannel(channel)
        }
    }

    /**
     * Each channel's order becomes its position in the given list; for example, [B, A, C] stores
     * B=0, A=1, C=2.
     */
    fun updateChannelOrder(channels: List<Channel>) {
        viewModelScope.launch {
            val updatedChannels = channels.mapIndexed { index, channel ->
                channel.copy(order = index)
            }
            channelDao.updateChannels(updatedChannels)
        }
    }

    fun loadChannelVideos(channel: Channel, isLoadMore: Boolean = false) {
        // 如果是新频道，重置状态并加载第一页
        if (_selectedChannelId.value != channel.id) {
            _selectedChannelId.value = channel.id
            hasMoreVideos = true
            fetchVideos(channel, 0, false)
        } else {
            // 同一频道，如果是加载更多
            if (isLoadMore) {
                // Stops when the feed is known to be exhausted or a fetch is still running, so
                // repeated scroll triggers don't request the same offset twice.
                if (!hasMoreVideos || _isLoadingVideos.value) return
                // 当前已有视频数量 = offset
                val currentCount = channelVideos.value.size
                // With 20 rows already stored, this requests offset 20 with a page size of 20.
                fetchVideos(channel, currentCount, true)
            } else {
                // 同一频道，重新加载第一页
                fetchVideos(channel, 0, false)
            }
        }
    }

    private fun fetchVideos(channel: Channel, offset: Int, isLoadMore: Boolean) {
        loadVideosJob?.cancel()
        loadVideosJob = viewModelScope.launch {
            _isLoadingVideos.value = true
            try {
                val videos = videoParser.getChannelFeed(channel.feedUrl, offset, PAGE_SIZE)
                
                // For load-more, a max order of 19 gives 20..39, and no rows gives 0..n-1. For a
                // first page, a min of 0 with 20 videos gives -20..-1, which sorts ahead of the
                // existing rows; with no rows, it gives -n..-1.
                if (videos.isNotEmpty()) {
                    // Calculate base order
                    val baseOrder = if (isLoadMore) {
                        (channelVideoDao.getMaxOrder(channel.id) ?: -1) + 1
                    } else {
                        (channelVideoDao.getMinOrder(channel.id) ?: 0) - videos.size
                    }

                    val channelVideos = videos.mapIndexed { index, video ->
                        // Try to extract publishedAt from headers
                        val publishedAt = try {
                            // A null headers value parses as an empty object, so the item gets
                            // publishedAt 0, as it does for a missing key or JSON that fails to
                            // parse.
                            val json = JSONObject(video.headers ?: "{}")
                            json.optLong("publishedAt", 0L)
                        } catch (e: Exception) { 0L }

                        // A missing sourceUrl is stored as an empty string, and createdAt is read
                        // separately for each item while mapping.
                        ChannelVideo(
                            channelId = channel.id,
                            title = video.title,
                            duration = video.duration,
                            thumbUrl = video.thumbUrl,
                            sourceUrl = video.sourceUrl ?: "",
                            publishedAt = publishedAt,
                            createdAt = System.currentTimeMillis(),
                            order = baseOrder + index
                        )
                    }
                    channelVideoDao.insertVideos(channelVideos)
                } else {
                    // An empty first page leaves hasMoreVideos as it was, so a later load-more
                    // still tries.
                    if (isLoadMore) hasMoreVideos = false
                }
            } catch (e: CancellationException) {
                throw e // 重新抛出取消异常，停止执行
            } catch (e: Exception) {
                // Other failures are only logged, and hasMoreVideos is unchanged, so the same page
                // can be requested again.
                e.printStackTrace()
            } finally {
                // A cancelled fetch leaves the loading flag to the newer one that replaced it, which
                // has already set it.
                if (isActive) _isLoadingVideos.value = false
            }
        }
    }

    /**
     * This does not cancel a running search, so that search can still fill the results after they
     * are cleared.
     */
    fun clearSearchResults() {
        _searchResults.value = emptyList()
    }

    /**
     * Adds a channel video to the video library, or finds it there by its URL, and hands on its
     * library id.
     */
    fun importVideo(video: VideoResource, onImported: (Long) -> Unit) {
        viewModelScope.launch {
            // An existing library entry with the same URL is reused, with a null URL looked up as
            // an empty string. Otherwise a copy with id 0 is inserted, so the channel video's id
            // is not carried over, and the id returned by insertVideo is passed to onImported from
            // inside viewModelScope.
            onImported(videoDao.getVideoByUrl(video.sourceUrl ?: "")?.id ?: videoDao.insertVideo(video.copy(id = 0)))
        }
    }
}
