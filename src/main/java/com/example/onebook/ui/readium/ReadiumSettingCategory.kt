/*
 * Names the reader's setting groups, each carrying a camelCase string key, a full label, a shorter
 * label and an icon. Ordinals follow declaration order, from THEME at 0 to AI_LANGUAGE at 9, so
 * reordering entries changes any ordinal-based lookup.
 */
package com.example.onebook.ui.readium

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BorderOuter
import androidx.compose.material.icons.filled.FormatAlignLeft
import androidx.compose.material.icons.filled.FormatLineSpacing
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Highlight
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Title
import androidx.compose.material.icons.filled.Translate
import androidx.compose.ui.graphics.vector.ImageVector

/** 设置分类 */
enum class ReadiumSettingCategory(val key: String, val label: String, val shortLabel: String, val icon: ImageVector) {
    /**
     * Full and short labels match for the first six entries, and only the last four (ANNOTATION
     * through AI_LANGUAGE) shorten.
     */
    THEME("theme", "主题", "主题", Icons.Default.Palette),
    FONT_SIZE("fontSize", "字号", "字号", Icons.Default.FormatSize),
    FONT_FAMILY("fontFamily", "字体", "字体", Icons.Default.TextFields),
    ALIGN("align", "对齐", "对齐", Icons.Default.FormatAlignLeft),
    MARGIN("margin", "边距", "边距", Icons.Default.BorderOuter),
    LINE_HEIGHT("lineHeight", "行距", "行距", Icons.Default.FormatLineSpacing),
    ANNOTATION("annotation", "释义字号", "释义", Icons.Default.Title),
    /**
     * CEFR keeps the Latin acronym as its full label, while its short label is 分级, meaning level.
     */
    CEFR("cefr", "CEFR", "分级", Icons.Default.School),
    WORD_ANNOTATIONS("wordAnnotations", "生词释义", "生词", Icons.Default.Highlight),
    AI_LANGUAGE("aiLanguage", "AI语言", "译语", Icons.Default.Translate),
}
