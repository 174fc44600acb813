/*
 * Function value mapping a subtitle item to its full text.
 */
package com.example.onebook.ui.viewmodel

import com.example.onebook.utils.SubtitleItem

val subtitleFullTextSelector: (SubtitleItem) -> CharSequence = { it.text }
