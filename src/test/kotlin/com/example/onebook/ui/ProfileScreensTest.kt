/*
 * Robolectric Compose tests of the profile and statistics screens, run against the app's real
 * database and settings store. A shared helper writes daily reading totals that straddle the start
 * of the current month. The expected streak, total and monthly figures are then worked out from
 * today's date. The profile test also edits the name, picks an avatar through a registry that
 * answers with a fixed content URI, and opens each linked page, popping back after each one.
 * tearDown clears the settings store and closes the database singleton after every test.
 */
package com.example.onebook.ui

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.data.local.entities.Book
import com.example.onebook.data.local.entities.DailyStats
import com.example.onebook.data.local.entities.IntensiveReading
import com.example.onebook.data.repository.SettingsRepository
import com.example.onebook.data.repository.StatisticsRepository
import com.example.onebook.data.repository.getDataStore
import com.example.onebook.di.DatabaseModule
import com.example.onebook.ui.screens.ProfileScreen
import com.example.onebook.ui.screens.StatisticsScreen
import com.example.onebook.ui.viewmodel.ProfileViewModel
import com.example.onebook.ui.viewmodel.StatisticsViewModel
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ProfileScreensTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so it starts before the compose rule and
     * finishes after it.
     */
    @get:Rule(order = 0) val registerActivity = RegisterComponentActivity()
    @get:Rule(order = 1) val compose = createComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DatabaseModule.provideAppDatabase(context)
    /**
     * Reads the same database that the screens' view models are given.
     */
    private val statisticsRepository = StatisticsRepository(db.dailyStatsDao(), db.bookReadingDayDao())
    /**
     * Milliseconds in a minute; the 40 * minute entries show that reading times are stored in
     * milliseconds.
     */
    private val minute = 60_000L

    @After
    fun tearDown() {
        // the settings store outlives the test in this process
        runBlocking { getDataStore(context).edit { it.clear() } }
        // Closing the singleton and clearing it means no later test is handed this closed database
        // through AppDatabase.instance.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
    }

    /**
     * Reading from two days before this month began through today (the first of those days 2 h,
     * the others 20 min), and 40 min on the fourth day before, after a day without reading.
     * Returns the last day of the previous month.
     */
    private fun readAcrossTheMonthStart(): Int = runBlocking {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // Four days before the 1st of this month. Example: if today is the 5th and the previous
        // month has 30 days, this is day 27 of last month.
        val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_YEAR, -4) }
        db.dailyStatsDao().insertOrUpdate(DailyStats(format.format(cal.time), 40 * minute))
        // Skipping one day leaves day 28 unread in the example, so the streak starts after it.
        cal.add(Calendar.DAY_OF_YEAR, 2)
        // The two last days of the previous month plus days 1 to today; 7 in the example.
        val readDays = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 2
        repeat(readDays) {
            // Only the first of those days gets 2 h. In the example that is 120 min on day 29,
            // then 20 min on day 30 and on days 1–5, which makes 280 min in all with the 40 min
            // day.
            db.dailyStatsDao().insertOrUpdate(DailyStats(format.format(cal.time), if (it == 0) 120 * minute else 20 * minute))
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }
        // The length of the previous month (30 in the example); the statistics test finds the 2 h
        // day as the day before it.
        Calendar.getInstance().apply { add(Calendar.MONTH, -1) }.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    @Test
    fun profileShowsTotalsAndStreakEditsTheNameSavesTheAvatarAndLinksToThePages() = runBlocking {
        readAcrossTheMonthStart()
        // Today's day plus the two previous-month days, read without a gap; the unread day before
        // them ends the streak.
        val streak = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + 2
        val total = statisticsRepository.getTotalReadTime()
        db.bookDao().insertBook(Book(title = "Read", author = "A", coverPath = null, filePath = "/r.epub", readingProgress = 1f))
        db.bookDao().insertBook(Book(title = "Half", author = "A", coverPath = null, filePath = "/h.epub", readingProgress = 0.5f))
        listOf("one", "two", "three").forEach {
            db.intensiveReadingDao().insertReading(IntensiveReading(originalText = it, context = it, translation = "", analysisJson = "{}", sourceBookId = 1, sourceChapterPath = null))
        }
        val settings = SettingsRepository(context)
        val viewModel = ProfileViewModel(statisticsRepository, settings, db.intensiveReadingDao(), db.dailyStatsDao(), db.bookDao())
        val picked = Uri.parse("content://media/picked/7")
        // The shadow resolver serves these three bytes for the picked URI, so the copied avatar
        // file can be compared byte for byte below.
        shadowOf(context.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val picker = AnsweringRegistry(picked)
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            // Launchers created inside ProfileScreen register with this owner, so the picker
            // answers with picked instead of opening a chooser.
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                NavHost(nav, "profile") {
                    composable("profile") { ProfileScreen(nav, viewModel) }
                    // Each linked page is a route that only shows its own name, which is enough to
                    // read back nav's current route.
                    listOf("stats", "settings", "about", "contact", "logs").forEach { page -> composable("profile/$page") { Text(page) } }
                }
            }
        }
        // The streak text appears once the view model has loaded, and waiting on it also covers
        // the figures checked right after.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("$streak 天").fetchSemanticsNodes().isNotEmpty() }
        // The total is split into whole hours and the minutes left over: 280 min in the example
        // gives 4小时40分.
        compose.onNodeWithText("${total / 3_600_000}小时${total / minute % 60}分").assertExists()
        // 3 matches the three readings inserted above, and 1 matches the single book at progress
        // 1f; the half-read book is not expected in that count.
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("1").assertExists()

        compose.onNodeWithContentDescription("修改昵称").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("小书虫")
        compose.onNodeWithText("确定").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("小书虫").fetchSemanticsNodes().isNotEmpty() }
        // The new name must also reach the settings store, not only the screen.
        assertEquals("小书虫", settings.userName.first())

        compose.onNodeWithContentDescription("头像").performClick()
        // The avatar launcher must ask for images only; single() also fails if the click launched
        // more than one request.
        assertEquals(ActivityResultContracts.PickVisualMedia.ImageOnly, (picker.inputs.single() as PickVisualMediaRequest).mediaType)
        val avatar = File(context.filesDir, "profile_avatar.jpg")
        // waitForIdle inside the condition lets the copy and the settings write finish. The stored
        // avatar URI is the copied file's absolute path, not the picked content URI.
        compose.waitUntil(10_000) { compose.waitForIdle(); runBlocking { settings.userAvatarUri.first() } == avatar.absolutePath }
        assertArrayEquals(byteArrayOf(1, 2, 3), avatar.readBytes())

        // The labels are in the same order as the expected routes below. Each click's route is
        // read and then popped, so the next label is clicked on the profile again.
        val routes = listOf("阅读统计", "AI 设置", "关于", "联系开发者", "日志").map { label ->
            compose.onNodeWithText(label).performClick()
            compose.waitForIdle()
            // The route is captured before the pop, which has to run on the UI thread.
            nav.currentDestination!!.route.also { compose.runOnUiThread { nav.popBackStack() } }
        }
        assertEquals(listOf("stats", "settings", "about", "contact", "logs").map { "profile/$it" }, routes)
    }

    @Test
    fun statisticsCalendarTotalsTheMonthStarsLongDaysAndMovesBetweenMonths() {
        val lastDayOfPrevious = readAcrossTheMonthStart()
        val today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        val viewModel = StatisticsViewModel(statisticsRepository, db.dailyStatsDao())
        compose.setContent { StatisticsScreen(onBack = {}, viewModel = viewModel) }
        // English month name of this month (offset 0) or of the previous one (-1), as the calendar
        // header shows it.
        val month = { offset: Int -> SimpleDateFormat("MMMM", Locale.ENGLISH).format(Calendar.getInstance().apply { add(Calendar.MONTH, offset) }.time) }
        // Only days 1 to today fall in this month, at 20 min each: 5 days in the example give 100
        // min, shown as 1h 40m.
        val thisMonth = today * 20 * minute
        compose.waitUntil(10_000) { compose.onAllNodesWithText("${thisMonth / 3_600_000}h ${thisMonth / minute % 60}m").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(month(0)).assertExists()
        // Every day of this month up to today has reading, so the active-day count equals today's
        // day.
        assertEquals(today, viewModel.activeDaysMonth.value)

        compose.onNodeWithContentDescription("上个月").performClick()
        // the previous month holds the 40 min day, the 2 h day (a star instead of its number) and its last day
        compose.waitUntil(10_000) { compose.onAllNodesWithText("3h 0m").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(month(-1)).assertExists()
        // The unread day between the 40 min day and the 2 h day is not counted as active.
        assertEquals(3, viewModel.activeDaysMonth.value)
        // lastDayOfPrevious - 1 is the 2 h day, so no node may carry its number; in the example no
        // node reads 29.
        assertEquals(0, compose.onAllNodesWithText("${lastDayOfPrevious - 1}").fetchSemanticsNodes().size)
        // The last day, read for only 20 min, keeps its number.
        compose.onNodeWithText("$lastDayOfPrevious").assertExists()

        compose.onNodeWithContentDescription("下个月").performClick()
        // Moving forward from the previous month lands on the current month again.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(month(0)).fetchSemanticsNodes().isNotEmpty() }
    }
}
