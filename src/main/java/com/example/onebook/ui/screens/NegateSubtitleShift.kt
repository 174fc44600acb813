/*
 * Negates an integer shift, so 150 becomes -150 and -40 becomes 40.
 */
package com.example.onebook.ui.screens

internal object NegateSubtitleShift : (Int) -> Int {
    override fun invoke(value: Int): Int {
        return -value
    }
}
