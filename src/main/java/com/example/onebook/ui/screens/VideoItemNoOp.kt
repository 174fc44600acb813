/*
 * Click handler that does nothing, shared as one singleton instance.
 */
package com.example.onebook.ui.screens

internal object VideoItemNoOp : () -> Unit {
    override fun invoke() {
    }
}
