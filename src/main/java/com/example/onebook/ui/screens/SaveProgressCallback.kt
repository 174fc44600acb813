/*
 * Takes the string result of a progress script run in a WebView, undoes its JSON string quoting,
 * and parses the percent and locator. It then hands both to the view model to save. Null or "null"
 * results are only logged, and unparsable data is logged and dropped.
 */
package com.example.onebook.ui.screens

import android.util.Log
import android.webkit.ValueCallback

import com.example.onebook.ui.viewmodel.ReaderViewModel

import org.json.JSONObject

/**
 * 进度记录回调
 */
class SaveProgressCallback(
    private val readerViewModel: ReaderViewModel
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        var cleanValue = value ?: ""
        if (value != null && value != "null") {
            try {
                // evaluateJavascript returns JSON-encoded results, so a returned string is quoted
                // and escaped and must be unwrapped.
                // WebView evaluateJavascript返回的字符串会被自动编码和转义
                // 如果字符串被引号包围，需要去掉引号并解码JSON字符串
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    // For example, the quoted value "{\"percent\":0.5}" becomes {"percent":0.5}.
                    // Only escaped quotes and backslashes are undone, in that order.
                    cleanValue = value.substring(1, value.length - 1)
                        .replace("\\\"", "\"")
                        .replace("\\\\", "\\")
                }
                Log.d("ReaderScreen", "SaveProgress JS Result: $cleanValue")

            val json = JSONObject(cleanValue)
            // A missing percent saves as 0. A missing or non-object locator is passed as null.
            val percent = json.optDouble("percent", 0.0).toFloat()
            val locator = json.optJSONObject("locator")
            readerViewModel.saveReadingProgress(percent, locator?.toString())
        } catch (e: Exception) {
            // 无法解析的进度数据直接忽略
            Log.e("ReaderScreen", "Error parsing progress: $e")
        }
    } else {
        Log.d("ReaderScreen", "SaveProgress JS returned null")
    }
}

}
