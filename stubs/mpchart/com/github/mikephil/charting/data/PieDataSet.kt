// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet

class PieDataSet(yVals: List<PieEntry>, label: String) : DataSet<PieEntry>(yVals, label), IPieDataSet {
    var sliceSpace = 0f
    var selectionShift = 0f
}
