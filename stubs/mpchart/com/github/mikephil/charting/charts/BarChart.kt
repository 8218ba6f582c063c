// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData

open class BarChart(context: Context, attrs: AttributeSet) : BarLineChartBase<BarData>(context, attrs) {

    private var fitBars = false

    fun groupBars(fromX: Float, groupSpace: Float, barSpace: Float) {
        data?.groupBars(fromX, groupSpace, barSpace)
    }

    fun setFitBars(enabled: Boolean) {
        fitBars = enabled
    }
}
