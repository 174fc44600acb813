/*
 * Returns its Int argument unchanged, as an (Int) -> Int function object.
 */
package com.example.onebook.ui.screens

private object IdentityIntMapper2 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
