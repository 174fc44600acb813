package com.example.onebook.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.example.onebook.ui.navigation.Screen

/**
 * The bar's icon for a screen, blue when selected.
 */
@Composable
internal fun NavigationItemIcon(screen: Screen, isSelected: Boolean) {
    Icon(
        imageVector = screen.icon,
        contentDescription = screen.title,
        tint = if (isSelected) Color(0xFF2196F3) else Color(0xFF9E9E9E)
    )
}

/**
 * Switches to a main section, keeping one copy of each section on the back stack.
 */
fun NavHostController.navigateToScreen(screen: Screen) {
    navigate(screen.route) {
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
