package com.example.onebook.data.model

/**
 * The name is handed to the page as window.pageTurnMode.
 */
enum class PageTurnMode {
    SCROLL,
    PAGINATION
}
