// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet

class LineDataSet(yVals: List<Entry>, label: String) : DataSet<Entry>(yVals, label), ILineDataSet {

    enum class Mode { LINEAR, CUBIC_BEZIER }

    var lineWidth = 1f
    var mode = Mode.LINEAR
    var circleRadius = 4f
    private var mCircleColor = 0
    private var mCircleHoleColor = 0

    fun setCircleColor(color: Int) {
        mCircleColor = color
    }

    fun setCircleHoleColor(color: Int) {
        mCircleHoleColor = color
    }
}
