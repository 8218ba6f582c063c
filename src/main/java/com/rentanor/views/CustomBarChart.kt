/*
 * Bar chart fed from JSON. setNameArray fixes the category order and x labels, and addData turns
 * each array object into one coloured data set with one bar per name. With several data sets, bars
 * are grouped per category and the axis is widened to fit them. clearData drops the values but
 * keeps the names.
 */
package com.rentanor.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.rentanor.utilities.DefaultValueFormatter
import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONArray

class CustomBarChart(val ctx: Context, attrs: AttributeSet) : BaseBarChart(ctx, attrs) {

    /**
     * Category order: index i becomes the bar's x position and the i-th x axis label.
     */
    private val name = arrayListOf<String>()

    fun setNameArray(array: ArrayList<String>) {
        name.clear()
        name.addAll(array)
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

    fun addData(dataArray : JSONArray) {
        val dataSets = arrayListOf<IBarDataSet>()

        // Each object needs "label", a "color" string that Color.parseColor accepts such as
        // "#FF0000", and a "content" object keyed by every name with float-parsable values. A
        // missing key or bad number throws before setData, which leaves the old data shown.
        for (d in 0 until dataArray.length() ) {
            val entries = arrayListOf<BarEntry>()
            val data = dataArray.getJSONObject(d)
            val label = data.getString("label")
            val color = data.getString("color")

            val dataContent = data.getJSONObject("content")

            name.forEachIndexed { i, nameValue ->
                val thisData = dataContent.getString(nameValue).toFloat()
                entries.add(BarEntry(i.toFloat(),thisData))
            }

            val barDataSet = BarDataSet(entries,label).apply {
                this.color = Color.parseColor(color)
                valueFormatter = DefaultValueFormatter()
                setDrawValues(false)
            }
            dataSets.add(barDataSet)
        }

        val barData = BarData(dataSets)
        // Share 80% of each group slot between the data sets
        barData.barWidth = BigDecimal.valueOf(0.8).divide(BigDecimal(maxOf(dataSets.size, 1)), 2, RoundingMode.HALF_UP).toFloat()


        marker = BarMarkerView(ctx, this)
        setData(barData)
        // Only five x units show at once; longer name lists are reached by dragging, since scaling
        // is disabled.
        setVisibleXRangeMaximum(5f)

        if (dataSets.size > 1) {
            // The maximum is computed from the new data again, not from the last call's.
            xAxis.resetAxisMaximum()
            // Groups start at x 0 with 0.2 group space and no space between bars.
            groupBars(0f, 0.2f, 0f)
            xAxis.axisMinimum = 0f
            xAxis.axisMaximum = xAxis.axisMaximum + 0.5f
            xAxis.setCenterAxisLabels(true)
            setFitBars(true)
        }

        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()
    }
}
