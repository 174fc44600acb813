/*
 * Private no-effect callback object, visible only within this file's scope.
 */
package com.example.onebook.ui.screens

private object NoOpAction6 : () -> Unit {
    override fun invoke() {}
}
