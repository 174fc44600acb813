/*
 * Suspends while a snackbar tells the user a category name cannot be empty or equal “全部”.
 */
package com.example.onebook.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showCategoryNameError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("分类名称不能为空，且不能为“全部”")
}
