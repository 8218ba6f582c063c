// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.components

abstract class ComponentBase {
    var isEnabled = true
}
