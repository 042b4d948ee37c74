/*
 * Swaps the paint's typeface both when text is measured and when it is drawn, so line breaking and
 * rendering use the same font.
 */
package calculated.mobile.notes.shared.utils

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Draws the spanned text in the given typeface; a null typeface leaves the text as it is.
 */
class FontSpan(private val typeface: Typeface?) : MetricAffectingSpan() {
    override fun updateDrawState(paint: TextPaint) {
        typeface?.let { paint.typeface = it }
    }

    override fun updateMeasureState(paint: TextPaint) {
        typeface?.let { paint.typeface = it }
    }
}
