// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.data

open class Entry(var x: Float, var y: Float) {
    var data: Any? = null
}
