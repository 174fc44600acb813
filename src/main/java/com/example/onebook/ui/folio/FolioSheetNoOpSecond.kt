package com.example.onebook.ui.folio

/**
 * Do-nothing callback; as an object, every use shares one instance.
 */
internal object FolioSheetNoOpSecond : () -> Unit {
    override fun invoke() { }
}
