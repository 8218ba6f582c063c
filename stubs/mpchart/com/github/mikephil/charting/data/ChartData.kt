// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IDataSet

/** The data sets a chart shows. */
open class ChartData<T : IDataSet<out Entry>>(dataSets: List<T>?) {

    private val sets: MutableList<T> = dataSets?.toMutableList() ?: mutableListOf()

    val dataSets: List<T>
        get() = sets

    /** Removes every data set. */
    open fun clearValues() {
        sets.clear()
    }
}
