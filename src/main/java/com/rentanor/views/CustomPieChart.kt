/*
 * Builds one pie slice per element of a JSON array, taking its label, a color string and a numeric
 * content string, then styles the data set, attaches a marker view and triggers a redraw.
 */
package com.rentanor.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.rentanor.utilities.DefaultValueFormatter
import org.json.JSONArray
import org.json.JSONException

class CustomPieChart(val ctx: Context, attrs: AttributeSet): BasePieChart(ctx, attrs) {

    @Throws(JSONException::class)
    fun addData(dataArray: JSONArray) {
        val pieEntries: ArrayList<PieEntry> = ArrayList()
        var label: String
        var content: String
        var color: String
        val partitionColors: ArrayList<Int> = ArrayList()

        for(i in 0 until dataArray.length()) {
            val dataObject = dataArray.getJSONObject(i)
            label = dataObject.getString("label")
            color = dataObject.getString("color")
            content = dataObject.getString("content")

            // Colors and entries are added at the same index, so slice i gets color i; a bad color
            // string or non-numeric content throws here, before any data is assigned to the chart.
            partitionColors.add(Color.parseColor(color))
            pieEntries.add(PieEntry(content.toFloat(), label))
        }

        val dataSet = PieDataSet(pieEntries, "").apply {
            setColors(partitionColors)
            valueFormatter = DefaultValueFormatter()
            sliceSpace = 1f
            // A selection shift of 0 keeps a touched slice from moving outward, and
            // setDrawValues(false) keeps slice values from being drawn as text.
            selectionShift = 0f
            setDrawValues(false)
        }

        this.marker = PieMarkerView(ctx, this)
        this.data = PieData(dataSet)

        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()
    }
}
