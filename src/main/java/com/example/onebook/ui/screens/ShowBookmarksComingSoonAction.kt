/*
 * Shows a short toast announcing that bookmarks are coming soon, and takes no other action.
 */
package com.example.onebook.ui.screens

import android.content.Context
import android.widget.Toast

private class ShowBookmarksComingSoonAction(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        Toast.makeText(context, "Bookmarks Coming Soon", Toast.LENGTH_SHORT).show()
    }
}
