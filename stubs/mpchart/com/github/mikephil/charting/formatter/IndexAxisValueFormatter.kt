// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.formatter

import kotlin.math.roundToInt

/** Maps a value to the label at its (rounded) index, or "" outside the labels. */
open class IndexAxisValueFormatter(labels: Collection<String>) : ValueFormatter() {

    private val labels: List<String> = labels.toList()

    override fun getFormattedValue(value: Float): String {
        if (value.isNaN()) return ""
        val index = value.roundToInt()
        return labels.getOrNull(index) ?: ""
    }
}
