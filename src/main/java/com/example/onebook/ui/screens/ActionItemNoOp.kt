/*
 * Private callback that does nothing when invoked; visible only within this file.
 */
package com.example.onebook.ui.screens

private object ActionItemNoOp : () -> Unit {
    override fun invoke() {}
}
