/*
 * Draws one bottom navigation bar item per screen in a caller-supplied RowScope, marking an item
 * selected when its route appears in the current destination's hierarchy and sending clicks to
 * navigateToScreen on the shared NavHostController.
 */
package com.example.onebook.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import com.example.onebook.ui.navigation.Screen

/**
 * Takes the RowScope as a parameter so the items can be added inside a NavigationBar content
 * lambda, in list order.
 */
@Composable
internal fun NavigationBarContent(
    scope: RowScope,
    screens: List<Screen>,
    currentDestination: NavDestination?,
    navController: NavHostController
) {
    // With a null currentDestination, no item is selected.
    screens.forEach { screen ->
        // Selected when the current destination or one of its parents has this screen's route
        val isSelected = currentDestination?.hierarchy?.any { it.route == screen.route } == true

        // The label is null and the unselected text color is transparent, so only the icon shows.
        scope.NavigationBarItem(
            selected = isSelected,
            onClick = { navController.navigateToScreen(screen) },
            icon = { NavigationItemIcon(screen = screen, isSelected = isSelected) },
            label = null,
            alwaysShowLabel = false,
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = Color(0xFF2196F3),
                selectedTextColor = Color(0xFF2196F3),
                indicatorColor = Color.White,
                unselectedIconColor = Color(0xFF9E9E9E),
                unselectedTextColor = Color.Transparent
            )
        )
    }
}
