/*
 * Persists the reader's display settings, AI lookup options and profile name and avatar in one
 * Preferences DataStore. readerSettings maps every store emission into a ReaderSettings, filling
 * in defaults for missing keys and unreadable enum names, and updateSettings writes all of those
 * fields back in one edit. The profile values have their own flows and setters, so changing them
 * leaves reader keys untouched. Lists are stored as comma-joined strings and split again on read.
 */
package com.example.onebook.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.onebook.data.model.PageTurnMode
import com.example.onebook.data.model.ReaderFontFamily
import com.example.onebook.data.model.ReaderSettings
import com.example.onebook.data.model.ReaderTheme
import com.example.onebook.data.model.TextAlignment
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class SettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore: DataStore<Preferences> = getDataStore(context)

    /**
     * The key names are the stored identifiers, so renaming one orphans its saved value and the
     * reader falls back to that field's default.
     */
    private object PreferencesKeys {
        val FONT_FAMILY = stringPreferencesKey("font_family")
        val FONT_SIZE = intPreferencesKey("font_size")
        val LINE_HEIGHT = floatPreferencesKey("line_height")
        val SIDE_MARGIN = intPreferencesKey("side_margin")
        val PAGE_TURN_MODE = stringPreferencesKey("page_turn_mode")
        val TEXT_ALIGNMENT = stringPreferencesKey("text_alignment")
        val ANNOTATION_SPACING = intPreferencesKey("annotation_spacing")
        val WORD_ANNOTATIONS_MODE = intPreferencesKey("word_annotations_mode")
        val AI_DEFINITION_LANGUAGE = stringPreferencesKey("ai_definition_language")
        val CEFR_LEVEL = stringPreferencesKey("cefr_level")
        val THEME = stringPreferencesKey("theme")
        val AI_API_KEY = stringPreferencesKey("ai_api_key")
        val AI_BASE_URL = stringPreferencesKey("ai_base_url")
        val AI_MODEL_NAME = stringPreferencesKey("ai_model_name")
        val AI_SELECTED_MODELS = stringPreferencesKey("ai_selected_models")
        val AI_CUSTOM_MODELS = stringPreferencesKey("ai_custom_models")
        val USER_NAME = stringPreferencesKey("user_name")
        val USER_AVATAR_URI = stringPreferencesKey("user_avatar_uri")
    }

    /**
     * This flow re-emits after any edit to the store, including a user name or avatar change,
     * since it maps the whole preferences snapshot.
     */
    val readerSettings: Flow<ReaderSettings> = dataStore.data.map { preferences ->
        ReaderSettings(
            fontFamily = try {
                // valueOf throws for a stored name that matches no constant, so the catch falls
                // back to the default instead of failing the flow; the same pattern guards theme,
                // page turn mode and alignment.
                ReaderFontFamily.valueOf(preferences[PreferencesKeys.FONT_FAMILY] ?: ReaderFontFamily.SYSTEM.name)
            } catch (e: Exception) {
                ReaderFontFamily.SYSTEM
            },
            theme = try {
                ReaderTheme.valueOf(preferences[PreferencesKeys.THEME] ?: ReaderTheme.LIGHT.name)
            } catch (e: Exception) {
                ReaderTheme.LIGHT
            },
            fontSize = preferences[PreferencesKeys.FONT_SIZE] ?: 100,
            lineHeight = preferences[PreferencesKeys.LINE_HEIGHT] ?: 2.0f,
            sideMargin = preferences[PreferencesKeys.SIDE_MARGIN] ?: 16,
            pageTurnMode = try {
                PageTurnMode.valueOf(preferences[PreferencesKeys.PAGE_TURN_MODE] ?: PageTurnMode.SCROLL.name)
            } catch (e: Exception) {
                PageTurnMode.SCROLL
            },
            textAlignment = try {
                TextAlignment.valueOf(preferences[PreferencesKeys.TEXT_ALIGNMENT] ?: TextAlignment.LEFT.name)
            } catch (e: Exception) {
                TextAlignment.LEFT
            },
            annotationSpacing = preferences[PreferencesKeys.ANNOTATION_SPACING] ?: 100,
            wordAnnotationsMode = preferences[PreferencesKeys.WORD_ANNOTATIONS_MODE] ?: 0,
            aiDefinitionLanguage = preferences[PreferencesKeys.AI_DEFINITION_LANGUAGE] ?: "Chinese",
            cefrLevel = preferences[PreferencesKeys.CEFR_LEVEL] ?: "None",
            aiApiKey = preferences[PreferencesKeys.AI_API_KEY] ?: "",
            aiBaseUrl = preferences[PreferencesKeys.AI_BASE_URL]?.takeIf { it.isNotEmpty() } ?: "https://api.siliconflow.cn/v1/",
            aiModelName = preferences[PreferencesKeys.AI_MODEL_NAME]?.takeIf { it.isNotEmpty() } ?: "Qwen/Qwen2.5-7B-Instruct",
            aiSelectedModels = preferences[PreferencesKeys.AI_SELECTED_MODELS]?.split(",")?.filter { it.isNotEmpty() } ?: listOf("Qwen/Qwen2.5-7B-Instruct"),
            aiCustomModels = preferences[PreferencesKeys.AI_CUSTOM_MODELS]?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()
        )
    }

    suspend fun updateSettings(settings: ReaderSettings) {
        // One edit call writes every key together, so after the first save each key exists and the
        // ?: defaults above no longer apply, apart from the empty-string and invalid-enum
        // fallbacks.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.FONT_FAMILY] = settings.fontFamily.name
            preferences[PreferencesKeys.FONT_SIZE] = settings.fontSize
            preferences[PreferencesKeys.LINE_HEIGHT] = settings.lineHeight
            preferences[PreferencesKeys.SIDE_MARGIN] = settings.sideMargin
            preferences[PreferencesKeys.PAGE_TURN_MODE] = settings.pageTurnMode.name
            preferences[PreferencesKeys.TEXT_ALIGNMENT] = settings.textAlignment.name
            preferences[PreferencesKeys.ANNOTATION_SPACING] = settings.annotationSpacing
            preferences[PreferencesKeys.WORD_ANNOTATIONS_MODE] = settings.wordAnnotationsMode
            preferences[PreferencesKeys.AI_DEFINITION_LANGUAGE] = settings.aiDefinitionLanguage
            preferences[PreferencesKeys.CEFR_LEVEL] = settings.cefrLevel
            preferences[PreferencesKeys.THEME] = settings.theme.name
            preferences[PreferencesKeys.AI_API_KEY] = settings.aiApiKey
            preferences[PreferencesKeys.AI_BASE_URL] = settings.aiBaseUrl
            preferences[PreferencesKeys.AI_MODEL_NAME] = settings.aiModelName
            // joinToString is the inverse of the split in readerSettings: an empty list is stored
            // as "" and reads back as an empty list.
            preferences[PreferencesKeys.AI_SELECTED_MODELS] = settings.aiSelectedModels.joinToString(",")
            preferences[PreferencesKeys.AI_CUSTOM_MODELS] = settings.aiCustomModels.joinToString(",")
        }
    }

    /**
     * Until updateUserName runs, a fixed default name is emitted.
     */
    val userName: Flow<String> = dataStore.data.map { it[PreferencesKeys.USER_NAME] ?: "好奇的 梦想家" }
    /**
     * Emits null until updateUserAvatarUri is first called; nothing here removes the key, so
     * afterwards it can only be replaced.
     */
    val userAvatarUri: Flow<String?> = dataStore.data.map { it[PreferencesKeys.USER_AVATAR_URI] }

    /**
     * Edits only the name key; the other preferences in the store are kept as they are.
     */
    suspend fun updateUserName(name: String) {
        dataStore.edit { it[PreferencesKeys.USER_NAME] = name }
    }

    suspend fun updateUserAvatarUri(uri: String) {
        dataStore.edit { it[PreferencesKeys.USER_AVATAR_URI] = uri }
    }
}
