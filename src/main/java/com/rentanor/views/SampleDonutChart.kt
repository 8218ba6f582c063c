/*
 * Donut chart that turns (label, number text) pairs into slices of one data set, colored
 * alternately, with a PieMarkerView as its tooltip. Each call to addData replaces the chart's
 * data.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.rentanor.R
import com.rentanor.utilities.DefaultValueFormatter

class SampleDonutChart(val ctx: Context, attrs: AttributeSet) : BasePieChart(ctx, attrs) {
    fun addData(dataList: ArrayList<Pair<String, String>>) {
        val entries = arrayListOf<PieEntry>()

        dataList.forEach {
            val x = it.first
            val y = it.second

            // PieEntry takes the value first and the label second, so ("A", "40") becomes a slice
            // of size 40 labeled A.
            entries.add(PieEntry(y.toFloat(), x))
        }

        val pieDataSet = PieDataSet(entries, "")
        // The data set cycles through this list by slice index, so slices alternate between the
        // two colors.
        pieDataSet.colors = arrayListOf(
            ContextCompat.getColor(ctx, R.color.secondary_light),
            ContextCompat.getColor(ctx, R.color.primary_light))
        pieDataSet.valueFormatter = DefaultValueFormatter()
        pieDataSet.sliceSpace = 1f
        // Keeps a highlighted slice from moving outward.
        pieDataSet.selectionShift = 0f
        pieDataSet.setDrawValues(false)

        marker = PieMarkerView(ctx, this)

        data = PieData(pieDataSet)

        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()
    }
}
