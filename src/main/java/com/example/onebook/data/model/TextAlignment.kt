/*
 * Alignment options, each pairing a display label with a CSS text-align value.
 */
package com.example.onebook.data.model

enum class TextAlignment(val displayName: String, val cssValue: String) {
    LEFT("左对齐", "left"),
    JUSTIFY("两边对齐", "justify")
}
