package com.example.onebook

import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.example.onebook.data.local.AppDatabase
import com.example.onebook.ui.navigation.OneBookNavHost
import com.example.onebook.utils.BookServer
import javax.inject.Provider

/**
 * MainActivity showing the app's own OneBookNavHost on a NavController that the test holds, so
 * that a test opens any route as a link in the app would; the routes get their view models from
 * the app's Hilt component, as in the app. Call it while the test clock advances by itself.
 */
fun AndroidComposeTestRule<*, MainActivity>.showAppNavHost(): NavHostController {
    lateinit var nav: NavHostController
    runOnUiThread { activity.setContent { MaterialTheme { nav = rememberNavController(); OneBookNavHost(nav) } } }
    waitForIdle() // the activity's composition takes the new content on its next frame
    return nav
}

/**
 * Stops the component's BookServer, a singleton that the reader starts and the app never stops,
 * and lets the next test open a database of its own. This one stays open: the activity and its
 * view models outlive the test's @After, and their queries would fail on a closed database.
 */
fun MainActivity.closeApp() {
    val component = (application as OneBookApplication).generatedComponent()
    (component.javaClass.getDeclaredField("bookServerProvider").apply { isAccessible = true }.get(component) as Provider<*>)
        .get().let { (it as BookServer).stop() }
    AppDatabase.instance = null
}
