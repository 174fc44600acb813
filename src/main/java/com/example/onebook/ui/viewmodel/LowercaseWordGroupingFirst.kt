/*
 * Groups regex matches by their lowercased text, so "The" and "the" share one key.
 */
package com.example.onebook.ui.viewmodel

import kotlin.collections.Grouping
import kotlin.text.MatchResult

class LowercaseWordGroupingFirst(private val source: Iterable<MatchResult>) : Grouping<MatchResult, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: MatchResult) = element.value.lowercase()
}
