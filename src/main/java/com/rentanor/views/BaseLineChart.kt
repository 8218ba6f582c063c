/*
 * Line chart base with the same setup as BaseBarChart: gridlines, a bottom x axis, a left axis
 * starting at zero with 10% top space, and no right axis, description, pinch, scale or double-tap
 * zoom. It adds a half-second XY animation and a top-centred legend.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis

open class BaseLineChart(ctx: Context, attrs: AttributeSet) : com.github.mikephil.charting.charts.LineChart(ctx, attrs) {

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

        // One-unit steps keep labels on the integer x positions where CustomLineChart places its
        // points.
        xAxis.setGranularityEnabled(true)
        xAxis.granularity = 1f

        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER

    }

}
