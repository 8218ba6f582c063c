/*
 * Bar chart fed with (label, number text) pairs. setNameArray fixes the ordered category names and
 * the x-axis labels. addData then turns each pair into a bar at that name's index, replacing the
 * whole data set. clearData empties the values but keeps the chart's data object.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.rentanor.R
import com.rentanor.utilities.DefaultValueFormatter

class SampleBarChart(val ctx: Context, attrs: AttributeSet) : BaseBarChart(ctx, attrs) {
    private val name = arrayListOf<String>()

    /**
     * Must run before addData, since addData positions bars by looking up labels in this list.
     */
    fun setNameArray(array: ArrayList<String>) {
        name.clear()
        name.addAll(array)

        // Axis position n is labeled with name[n].
        xAxis.valueFormatter = IndexAxisValueFormatter(name)
    }

    fun clearData() {
        if (data != null) {
            data!!.clearValues()
            notifyDataSetChanged()
            invalidate()
            refreshDrawableState()
        }
    }

    fun addData(dataList: ArrayList<Pair<String, String>>) {
        val entries = arrayListOf<BarEntry>()
        val dataSets = arrayListOf<BarDataSet>()

        dataList.forEach {
            val x = it.first
            val y = it.second

            // For example, with names [Jan, Feb, Mar], the pair ("Feb", "12") becomes a bar at x 1
            // with height 12. A label missing from the list gives x -1, and text that is not a
            // number makes toFloat throw.
            entries.add(BarEntry(name.indexOf(x).toFloat(), y.toFloat()))
        }

        val barDataSet = BarDataSet(entries, "Data Value")
        barDataSet.color = ContextCompat.getColor(ctx, R.color.primary_light)
        barDataSet.valueFormatter = DefaultValueFormatter()
        barDataSet.setDrawValues(false)

        // Each call attaches a fresh marker bound to this chart.
        marker = BarMarkerView(ctx, this)

        dataSets.add(barDataSet)
        data = BarData(dataSets)

        // Only five x units are visible at once, so further bars scroll; this is set after the
        // data so the range applies to it.
        setVisibleXRangeMaximum(5f)

        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()

    }
}
