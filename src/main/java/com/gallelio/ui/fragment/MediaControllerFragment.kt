package com.gallelio.ui.fragment

import androidx.fragment.app.Fragment

/** The media-overlay player's slot: the reader adds none, so the sidebar finds nothing under [LOG_TAG]. */
class MediaControllerFragment : Fragment() {
    fun setDayMode() {}
    fun setNightMode() {}

    companion object {
        @JvmField
        val LOG_TAG: String = MediaControllerFragment::class.java.simpleName
    }
}
