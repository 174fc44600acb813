package com.example.onebook.data.model

/**
 * cssValue is the CSS font-family name; displayName is the user-facing label.
 */
enum class ReaderFontFamily(val displayName: String, val cssValue: String) {
    SYSTEM("系统默认", "sans-serif"),
    SERIF("衬线", "serif"),
    MONOSPACE("等宽", "monospace")
}
