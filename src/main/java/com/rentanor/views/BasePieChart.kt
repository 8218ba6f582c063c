/*
 * Pie base styled as a donut with a hole at half the radius and no transparent ring. Slice labels,
 * the description and rotation are off, tapping a slice highlights it, the Y animation eases in
 * and out over half a second, and the legend sits at top centre.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend

open class BasePieChart(ctx : Context, attrs: AttributeSet) :  PieChart(ctx, attrs) {

    init {
        description.isEnabled = false
        isDrawHoleEnabled = true
        isHighlightPerTapEnabled = true

        holeRadius = 50f
        isRotationEnabled = false
        transparentCircleRadius = 0f
        setDrawEntryLabels(false)
        animateY(500,Easing.EaseInOutQuad)

        setDrawEntryLabels(false)

        legend.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
    }
}
