// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.PieData

open class PieChart(context: Context, attrs: AttributeSet) : Chart<PieData>(context, attrs) {

    var isDrawHoleEnabled = true
    var holeRadius = 50f
    var transparentCircleRadius = 0f
    var isRotationEnabled = true
    private var drawEntryLabels = true

    fun setDrawEntryLabels(enabled: Boolean) {
        drawEntryLabels = enabled
    }
}
