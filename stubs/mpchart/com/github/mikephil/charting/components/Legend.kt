// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.components

class Legend : ComponentBase() {

    enum class LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    enum class LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    var verticalAlignment = LegendVerticalAlignment.BOTTOM
    var horizontalAlignment = LegendHorizontalAlignment.LEFT
}
