/*
 * A stateless click handler that does nothing when invoked.
 */
package com.example.onebook.ui.folio

private object FolioSheetNoOpFirst : () -> Unit {
    override fun invoke() { }
}
