package com.example.onebook.data.model

/**
 * backgroundColor and textColor are CSS hex colours injected into the page; displayName is the
 * user-facing label.
 */
enum class ReaderTheme(val displayName: String, val backgroundColor: String, val textColor: String) {
    LIGHT("白色", "#FFFFFF", "#222222"),
    SEPIA("护眼", "#F4ECD8", "#5B4636"),
    DARK("夜间", "#1E1E1E", "#CCCCCC")
}
