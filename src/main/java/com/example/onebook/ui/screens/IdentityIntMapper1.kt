/*
 * Returns its Int argument unchanged, as an (Int) -> Int function object.
 */
package com.example.onebook.ui.screens

private object IdentityIntMapper1 : (Int) -> Int {
    override fun invoke(value: Int): Int = value
}
