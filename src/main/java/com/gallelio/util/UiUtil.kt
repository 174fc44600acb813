package com.gallelio.util

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.gallelio.GalleLio

object UiUtil {
    /** Tints a mutated copy of the drawable's state, so other users of the resource keep theirs. */
    @JvmStatic
    fun setColorIntToDrawable(color: Int, drawable: Drawable) {
        drawable.mutate().setTint(color)
    }

    @JvmStatic
    fun setColorResToDrawable(colorRes: Int, drawable: Drawable) =
        setColorIntToDrawable(ContextCompat.getColor(GalleLio.appContext, colorRes), drawable)

    /** selectedColor while the view is selected, else normalColor. */
    @JvmStatic
    fun getColorList(selectedColor: Int, normalColor: Int) = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()), intArrayOf(selectedColor, normalColor)
    )
}
