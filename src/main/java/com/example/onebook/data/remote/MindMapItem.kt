/*
 * Holds one topic string and its list of subtopic strings, compared by value.
 */
package com.example.onebook.data.remote

data class MindMapItem(val topic: String, val subTopics: List<String>)
