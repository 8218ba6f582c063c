/*
 * Bar chart base that applies the shared styling at construction: a bottom x axis with gridlines,
 * a zero-based left axis with 10% headroom, and no right axis, description or zooming. It also
 * runs a half-second animation and puts the legend at top centre.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis

open class BaseBarChart(ctx: Context, attrs: AttributeSet) : com.github.mikephil.charting.charts.BarChart(ctx, attrs) {

    init {
        xAxis.setDrawGridLines(true)
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        axisLeft.setDrawGridLines(true)
        axisLeft.spaceTop = 10f
        axisLeft.axisMinimum = 0f
        axisRight.isEnabled = false

        description.isEnabled = false
        setPinchZoom(false)
        setScaleEnabled(false)
        setDoubleTapToZoomEnabled(false)

        animateXY(500, 500)

        xAxis.setGranularityEnabled(true)
        // A granularity of 1 keeps x labels on whole indices, which matches the one label per
        // index from IndexAxisValueFormatter.
        xAxis.granularity = 1f

        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    }

}
