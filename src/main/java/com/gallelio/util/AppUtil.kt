/*
 * Keeps one Config as Gson JSON under a single key of a private preferences file, written by
 * saveConfig and parsed back by getSavedConfig.
 */
package com.gallelio.util

import android.content.Context
import com.gallelio.Config
import com.google.gson.Gson

object AppUtil {
    private const val PREFS = "gallelio"
    private const val KEY_CONFIG = "config"

    /** Null without a context or before the first save. */
    @JvmStatic
    fun getSavedConfig(context: Context?): Config? =
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.getString(KEY_CONFIG, null)
            ?.let { Gson().fromJson(it, Config::class.java) }

    @JvmStatic
    fun saveConfig(context: Context?, config: Config) {
        // apply() writes to disk in the background, without blocking the caller.
        context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putString(KEY_CONFIG, Gson().toJson(config))?.apply()
    }
}
