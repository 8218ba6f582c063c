/*
 * Formats chart axis labels and value labels as decimal strings with exactly two fractional
 * digits, rounding halves up.
 */
package com.rentanor.utilities

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.math.BigDecimal
import java.math.RoundingMode

class DefaultValueFormatter : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // Building from the float's string form rounds the printed digits, so 2.345f gives
        // "2.345", then "2.35".
        return BigDecimal(value.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toString()
    }

    override fun getFormattedValue(value: Float): String {
        return BigDecimal(value.toString())
            .setScale(2, RoundingMode.HALF_UP)
            .toString()
    }
}
