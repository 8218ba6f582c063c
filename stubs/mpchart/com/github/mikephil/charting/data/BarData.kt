// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class BarData(dataSets: List<IBarDataSet>?) : ChartData<IBarDataSet>(dataSets) {

    var barWidth = 0.8f
    private var groupFromX = 0f
    private var groupSpace = 0f
    private var barSpace = 0f

    /** Only stores the grouping; entries keep their x values. */
    fun groupBars(fromX: Float, groupSpace: Float, barSpace: Float) {
        groupFromX = fromX
        this.groupSpace = groupSpace
        this.barSpace = barSpace
    }
}
