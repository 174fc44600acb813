package com.gallelio.model.locators

import org.json.JSONObject

/**
 * A reading position: the chapter's path inside the EPUB and the scrolled fraction (0..1) of it.
 * The JSON keeps the fraction under locations.progression.
 */
data class ReadLocator(val bookId: String?, val href: String?, val progression: Double) {

    fun toJson(): String = JSONObject()
        .put("bookId", bookId)
        .put("href", href)
        .put("locations", JSONObject().put("progression", progression))
        .toString()

    companion object {
        /** Null when the text is not a locator. */
        @JvmStatic
        fun fromJson(json: String): ReadLocator? = runCatching {
            val obj = JSONObject(json)
            ReadLocator(
                obj.optString("bookId").ifEmpty { null },
                obj.optString("href").ifEmpty { null },
                obj.optJSONObject("locations")?.optDouble("progression", 0.0) ?: 0.0
            )
        }.getOrNull()
    }
}
