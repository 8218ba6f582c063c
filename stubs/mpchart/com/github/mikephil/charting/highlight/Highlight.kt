// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.highlight

/** A touched point: its x and y and the index of its data set. */
class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
