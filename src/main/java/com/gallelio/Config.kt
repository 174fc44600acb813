package com.gallelio

/**
 * The reader's settings, saved as a whole by [com.gallelio.util.AppUtil]. font is 1–4 (Andada,
 * Lato, Lora, Raleway); fontSize, lineHeight and margin are the sidebar's slider steps;
 * wordAnnotationsMode is 0 none, 1 highlight, 2 definition; cefrLevel is "None" or "A1"…"C2".
 */
class Config {
    enum class AllowedDirection { ONLY_VERTICAL, ONLY_HORIZONTAL, VERTICAL_AND_HORIZONTAL }
    enum class Direction { VERTICAL, HORIZONTAL }

    var themeColor: Int = 0xFF6200EE.toInt()
    var font: Int = 1
    var fontSize: Int = 2
    var lineHeight: Int = 2
    var margin: Int = 2
    var direction: Direction = Direction.VERTICAL
    var allowedDirection: AllowedDirection = AllowedDirection.ONLY_VERTICAL
    var isNightMode: Boolean = false
    var wordAnnotationsMode: Int = 1
    var definitionDisplayRule: Int = 0
    var cefrLevel: String = "None"

    fun setAllowedDirection(allowedDirection: AllowedDirection) = apply { this.allowedDirection = allowedDirection }
    fun setDirection(direction: Direction) = apply { this.direction = direction }
}
