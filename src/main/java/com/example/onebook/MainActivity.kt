/*
 * Sets up the app's root Compose UI in a Hilt-injected activity: a Material scaffold whose bottom
 * navigation bar lists five main sections and whose body is the navigation host. One
 * NavController, remembered in the composition, drives both the bar and the host, so the bar's
 * selected item follows the current back stack entry's destination. The scaffold's inner padding
 * goes to the host so its content is inset by the bar's height.
 */
package com.example.onebook

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.onebook.ui.NavigationBarContent
import com.example.onebook.ui.navigation.OneBookNavHost
import com.example.onebook.ui.navigation.Screen
import dagger.hilt.android.AndroidEntryPoint

/**
 * The launcher activity: the bottom bar over the main sections and the app's navigation host.
 * Injected through MainActivity_GeneratedInjector.
 */
@AndroidEntryPoint
class MainActivity : HiltActivity() {
    /**
     * HiltActivity.onCreate calls this before super.onCreate, so injected members are set before
     * any composition; the cast requires the activity's generated component to implement
     * MainActivity_GeneratedInjector.
     */
    override fun inject() = (generatedComponent() as MainActivity_GeneratedInjector).injectMainActivity(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order of this list is the order of the items in the bar.
        val screens = listOf(Screen.Bookshelf, Screen.ChannelList, Screen.VideoList, Screen.Vocabulary, Screen.Profile)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                // Collected as state so the bar recomposes on each navigation; it is null until
                // the host has a back stack entry, which is why the destination is read with a
                // safe call.
                val backStackEntry by navController.currentBackStackEntryAsState()
                Scaffold(
                    bottomBar = {
                        NavigationBar {
                            NavigationBarContent(this, screens, backStackEntry?.destination, navController)
                        }
                    }
                ) { padding ->
                    OneBookNavHost(navController = navController, modifier = Modifier.padding(padding))
                }
            }
        }
    }
}
