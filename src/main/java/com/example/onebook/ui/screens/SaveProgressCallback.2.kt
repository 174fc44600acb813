package com.example.onebook.ui.screens

import android.webkit.ValueCallback
import com.example.onebook.ui.viewmodel.ReaderViewModel
import org.json.JSONObject

/**
 * 进度记录回调
 */
class SaveProgressCallback<T>(private val readerViewModel: ReaderViewModel) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        var jsonStr = result
        // A null or undefined script result arrives as the text "null" and is skipped.
        if (result != null && result != "null") {
            try {
                // WebView evaluateJavascript返回的字符串会被自动编码和转义
                // 如果字符串被引号包围，需要去掉引号并解码JSON字符串
                if (result.startsWith("\"") && result.endsWith("\"")) {
                    jsonStr = result.substring(1, result.length - 1)
                    // 解码JSON字符串中的转义字符
                    jsonStr = jsonStr.replace("\\\"", "\"")
                    jsonStr = jsonStr.replace("\\\\", "\\")
                }
                val json = JSONObject(jsonStr)
                // A missing percent is saved as 0.
                val percent = json.optDouble("percent", 0.0).toFloat()
                val locator = json.optJSONObject("locator")
                // The locator is passed on as JSON text, or null when absent.
                val cfi = locator?.toString()
                readerViewModel.saveReadingProgress(percent, cfi)
            } catch (e: Exception) {
                // 无法解析的进度数据直接忽略
            }
        }
    }
}
