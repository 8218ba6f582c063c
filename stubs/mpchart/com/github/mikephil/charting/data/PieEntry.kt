// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

/** A slice: its value is held as y. */
open class PieEntry(value: Float, var label: String) : Entry(0f, value) {
    val value: Float
        get() = y
}
