package com.example.onebook.data.model

/**
 * Reader and AI settings as SettingsRepository stores them; the defaults are the ones it reads
 * back when a key is absent.
 */
data class ReaderSettings(
    val fontFamily: ReaderFontFamily = ReaderFontFamily.SYSTEM,
    val theme: ReaderTheme = ReaderTheme.LIGHT,
    val fontSize: Int = 100,
    val lineHeight: Float = 2.0f,
    val sideMargin: Int = 16,
    val pageTurnMode: PageTurnMode = PageTurnMode.SCROLL,
    val textAlignment: TextAlignment = TextAlignment.LEFT,
    val annotationSpacing: Int = 100,
    val wordAnnotationsMode: Int = 0,
    val aiDefinitionLanguage: String = "Chinese",
    val cefrLevel: String = "None",
    val aiApiKey: String = "",
    val aiBaseUrl: String = "https://api.siliconflow.cn/v1/",
    val aiModelName: String = "Qwen/Qwen2.5-7B-Instruct",
    val aiSelectedModels: List<String> = listOf("Qwen/Qwen2.5-7B-Instruct"),
    val aiCustomModels: List<String> = emptyList()
)
