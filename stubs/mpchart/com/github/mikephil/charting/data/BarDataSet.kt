// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class BarDataSet(yVals: List<BarEntry>, label: String) : DataSet<BarEntry>(yVals, label), IBarDataSet
