// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.components

import android.content.Context
import android.view.LayoutInflater
import android.widget.RelativeLayout
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

/** A RelativeLayout holding the inflated layout; the chart never draws it. */
open class MarkerView(context: Context, layoutResource: Int) : RelativeLayout(context), IMarker {

    var chartView: Chart<*>? = null

    init {
        LayoutInflater.from(context).inflate(layoutResource, this, true)
    }

    override fun getOffset(): MPPointF = MPPointF(0f, 0f)

    /** Measures and lays out the view at its wrapped size, so width and height hold the content's. */
    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        measure(unspecified, unspecified)
        layout(0, 0, measuredWidth, measuredHeight)
    }
}
