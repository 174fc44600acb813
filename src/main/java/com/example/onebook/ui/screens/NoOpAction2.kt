/*
 * Private callback that does nothing when invoked; usable only inside this file.
 */
package com.example.onebook.ui.screens

private object NoOpAction2 : () -> Unit {
    override fun invoke() {}
}
