package com.example.onebook.ui.screens

/**
 * 取反逻辑：返回输入值的相反数
 *
 * Negate logic: returns the negated input value
 */
internal object NegateOffsetMs : (Int) -> Int {
    /**
     * Example: 250 gives -250; Int.MIN_VALUE overflows back to itself.
     */
    override fun invoke(v: Int) = -v
}
