/*
 * Line chart that plots two series against one shared list of x-axis names. setNameArray sets the
 * names and axis labels and should come first, because addData places each point at its name's
 * index. addData builds both data sets and replaces the chart data. It then caps the left axis
 * from the largest value of either series and limits the visible x range. clearData empties the
 * values only when data exists.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.rentanor.R
import com.rentanor.utilities.DefaultValueFormatter

class SampleLineChart(val ctx: Context, attrs: AttributeSet) : BaseLineChart(ctx, attrs) {
    private val name = arrayListOf<String>()

    /**
     * Replaces the names in place; IndexAxisValueFormatter labels axis position n with name[n].
     */
    fun setNameArray(array: ArrayList<String>) {
        name.clear()
        name.addAll(array)

        xAxis.valueFormatter = IndexAxisValueFormatter(name)
    }

    /**
     * Does nothing before the first addData, while data is still null.
     */
    fun clearData() {
        if (data != null) {
            data!!.clearValues()
            notifyDataSetChanged()
            invalidate()
            refreshDrawableState()
        }
    }

    fun addData(dataList: ArrayList<Pair<String, String>>, dataList2: ArrayList<Pair<String, String>>) {
        val entries = arrayListOf<Entry>()
        val entries2 = arrayListOf<Entry>()
        val dataSets = arrayListOf<LineDataSet>()
        // Both series are collected here, so neither goes above the axis maximum.
        val valueList = arrayListOf<Float>()

        dataList.forEach {
            val x = it.first
            val y = it.second

            valueList.add(y.toFloat())
            // With names [Q1, Q2], the pair ("Q2", "7") becomes a point at x 1, y 7. A name
            // missing from the list gives x -1, and non-numeric text makes toFloat throw.
            entries.add(Entry(name.indexOf(x).toFloat(), y.toFloat()))
        }

        dataList2.forEach {
            val x = it.first
            val y = it.second

            valueList.add(y.toFloat())
            // The second series looks up the same name list, so both series share x positions.
            entries2.add(Entry(name.indexOf(x).toFloat(), y.toFloat()))
        }

        val lineDataSet = LineDataSet(entries, "Data 1")
        lineDataSet.color = ContextCompat.getColor(ctx, R.color.primary_light)
        lineDataSet.lineWidth = 3f
        // Only the first series is drawn as a smooth curve; the second keeps the data set's
        // default mode.
        lineDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
        lineDataSet.setCircleColor(lineDataSet.color)
        lineDataSet.circleRadius = 5f
        // A hole color equal to the line color makes the circles look filled.
        lineDataSet.setCircleHoleColor(lineDataSet.color)
        lineDataSet.valueFormatter = DefaultValueFormatter()
        lineDataSet.setDrawValues(false)

        val lineDataSet2 = LineDataSet(entries2, "Data 2")
        lineDataSet2.color = ContextCompat.getColor(ctx, R.color.secondary_light)
        lineDataSet2.lineWidth = 3f
        lineDataSet2.setCircleColor(lineDataSet2.color)
        lineDataSet2.circleRadius = 5f
        lineDataSet2.setCircleHoleColor(lineDataSet2.color)
        lineDataSet2.valueFormatter = DefaultValueFormatter()
        lineDataSet2.setDrawValues(false)

        // Each call attaches a new marker bound to this chart.
        marker = LineMarkerView(ctx, this)

        dataSets.add(lineDataSet)
        dataSets.add(lineDataSet2)

        // Both series go into one LineData: the first in the primary color and the second in the
        // secondary color.
        data = LineData(dataSets)

        // Leave 10% headroom above the highest value of both series
        val maxValue = valueList.maxOrNull()
        if (maxValue != null) {
            // For example, a maximum of 200 gives an axis top of 220. With both lists empty no
            // maximum is set.
            axisLeft.setAxisMaximum(maxValue + maxValue / 10)
        }

        // Shows at most five x units at once; applied after the data is set so it covers the new
        // entries.
        setVisibleXRangeMaximum(5f)

        // Recomputes ranges from the new data before invalidate schedules the redraw.
        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()
    }
}
