package com.gallelio.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The sidebar's selectable text buttons. */
class StyleableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
