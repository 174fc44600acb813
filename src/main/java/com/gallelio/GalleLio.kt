/*
 * Keeps one shared reader object, reached through get(), on which the host chains setters for the
 * config, the screenshot rule, the start position and the callbacks. openBook saves the config
 * when allowed and starts FolioActivity in a new task with the EPUB path, the book id and the
 * locator as JSON. It then clears the locator. The activity reads the flags and listeners from
 * this object when it needs them, so they stay in force for later books until they are replaced.
 */
package com.gallelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.gallelio.model.locators.ReadLocator
import com.gallelio.ui.activity.FolioActivity
import com.gallelio.util.AppUtil

/**
 * The reader's entry point: the host sets the config, the listeners and the start position on the
 * one instance, then [openBook] starts [FolioActivity], which calls the listeners back.
 */
class GalleLio private constructor() {

    /**
     * Being a fun interface, it can be given as a lambda. The callback id it receives is the
     * chapter path that the activity later checks.
     */
    fun interface OnGetSavedVocabulariesListener {
        fun onGetSavedVocabularies(callbackId: String)
    }

    private var config: Config? = null
    private var overrideConfig = false
    private var readLocator: ReadLocator? = null
    /**
     * Read in the activity's onCreate; false adds FLAG_SECURE to the reader window.
     */
    var screenShotEnabled = true
        private set
    var readLocatorListener: ((ReadLocator) -> Unit)? = null
        private set
    var onClosedListener: (() -> Unit)? = null
        private set
    /**
     * Called with bookId -1 when the book id is missing or not a number.
     */
    var readingSessionRecorder: ((bookId: Long, deltaMs: Long) -> Unit)? = null
        private set
    /**
     * The callback id is the chapter path. A levels answer that does not carry it back unchanged
     * is ignored by the activity.
     */
    var onGetWordLevelsListener: ((words: List<String>, callbackId: String) -> Unit)? = null
        private set
    var onGetSavedVocabulariesListener: OnGetSavedVocabulariesListener? = null
        private set
    var onIntensiveReadingListener: ((text: String, sentence: String) -> Unit)? = null
        private set
    var onWordSelectedListener: ((text: String, sentence: String) -> Unit)? = null
        private set

    /** The config is stored at [openBook] when [overrideConfig] is set or none is saved yet. */
    fun setConfig(config: Config, overrideConfig: Boolean) = apply { this.config = config; this.overrideConfig = overrideConfig }
    fun setScreenShotEnabled(enabled: Boolean) = apply { screenShotEnabled = enabled }
    fun setReadLocatorListener(listener: (ReadLocator) -> Unit) = apply { readLocatorListener = listener }
    fun setOnClosedListener(listener: () -> Unit) = apply { onClosedListener = listener }
    fun setReadingSessionRecorder(recorder: (Long, Long) -> Unit) = apply { readingSessionRecorder = recorder }
    fun setOnGetWordLevelsListener(listener: (List<String>, String) -> Unit) = apply { onGetWordLevelsListener = listener }
    fun setOnGetSavedVocabulariesListener(listener: OnGetSavedVocabulariesListener) = apply { onGetSavedVocabulariesListener = listener }
    fun setOnIntensiveReadingListener(listener: (String, String) -> Unit) = apply { onIntensiveReadingListener = listener }
    fun setOnWordSelectedListener(listener: (String, String) -> Unit) = apply { onWordSelectedListener = listener }
    /** The position the next [openBook] starts at; it is used once. */
    fun setReadLocator(readLocator: ReadLocator) = apply { this.readLocator = readLocator }

    fun openBook(path: String, bookId: String? = null) {
        val context = appContext
        // With overrideConfig false, a config that is already saved wins over the one set here.
        config?.let { if (overrideConfig || AppUtil.getSavedConfig(context) == null) AppUtil.saveConfig(context, it) }
        // FLAG_ACTIVITY_NEW_TASK is required because the context is the application, not an
        // activity.
        context.startActivity(
            Intent(context, FolioActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(FolioActivity.EXTRA_EPUB_PATH, path)
                .putExtra(FolioActivity.EXTRA_BOOK_ID, bookId)
                .putExtra(FolioActivity.EXTRA_READ_LOCATOR, readLocator?.toJson())
        )
        // Cleared after the launch, so a later openBook without setReadLocator starts at the first
        // chapter.
        readLocator = null
    }

    companion object {
        /**
         * Created with the companion, and the private constructor makes this the only instance.
         */
        private val instance = GalleLio()

        /** The application, which the host never hands over. */
        internal val appContext: Context
            /**
             * Reads the running application by reflection on ActivityThread.currentApplication,
             * which is not public API, hence the lint suppression.
             */
            @SuppressLint("PrivateApi")
            get() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

        @JvmStatic
        fun get(): GalleLio = instance
    }
}
