/*
 * Pairs a content string with an explanation string; the data class compares instances by value.
 */
package com.example.onebook.data.remote

data class AnalysisItem(val content: String, val explanation: String)
