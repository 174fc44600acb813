package com.gallelio.ui.activity

import com.gallelio.Config

/** What the sidebar asks of the reader it is shown over. */
interface FolioActivityCallback {
    fun getDirection(): Config.Direction
    fun onDirectionChange(newDirection: Config.Direction)
    fun setDayMode()
    fun setNightMode()
}
