package com.example.onebook.ui.screens

import android.util.Log
import android.webkit.ValueCallback

import com.example.onebook.ui.viewmodel.ReaderViewModel

import org.json.JSONObject

private class SaveProgressCallback(
    private val readerViewModel: ReaderViewModel
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        var cleanValue = value ?: ""
        // A script result of null or undefined arrives as the text "null", not as a null value.
        if (value != null && value != "null") {
            try {
                // evaluateJavascript returns JSON-encoded results, so a returned string is quoted
                // and escaped and must be unwrapped.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    cleanValue = value.substring(1, value.length - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                }
                Log.d("ReaderScreen", "SaveProgress JS Result: $cleanValue")

            val json = JSONObject(cleanValue)
            // A missing percent saves as 0, and a missing locator as null.
            val percent = json.optDouble("percent", 0.0).toFloat()
            val locator = json.optJSONObject("locator")
            readerViewModel.saveReadingProgress(percent, locator?.toString())
        } catch (e: Exception) {
            Log.e("ReaderScreen", "Error parsing progress: $e")
        }
    } else {
        Log.d("ReaderScreen", "SaveProgress JS returned null")
    }
}

}
