// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet

class PieData(dataSet: IPieDataSet) : ChartData<IPieDataSet>(listOf(dataSet)) {

    /** The single data set, or null after clearValues. */
    val dataSet: IPieDataSet?
        get() = dataSets.firstOrNull()
}
