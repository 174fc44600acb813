/*
 * Draws a back-arrow icon button for a top bar that pops the navigation back stack when it is
 * clicked.
 */
package com.example.onebook.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController

/**
 * 导航图标内容，用于 IconButton 中的返回图标
 */
internal class NavigationIconContent(private val navController: NavController) {
    @Composable
    operator fun invoke() {
        // Each composition creates a new PopBackStackAction that only holds the controller, and
        // "返回" is the icon's content description for accessibility services.
        IconButton(
            onClick = PopBackStackAction(navController),
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
        )
    }
}
