/*
 * Line chart fed from the same JSON format as CustomBarChart. Each object becomes a smooth cubic
 * line in its colour with solid circle markers, with one point per name at x equal to the name's
 * index. Lines are not grouped, so they all share the integer x positions.
 */
package com.rentanor.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.rentanor.utilities.DefaultValueFormatter
import org.json.JSONArray

class CustomLineChart(val ctx: Context, attrs: AttributeSet) : BaseLineChart(ctx, attrs) {

    private val name = arrayListOf<String>()

    fun setNameArray(array: ArrayList<String>) {
        name.clear()
        name.addAll(array)
        xAxis.valueFormatter = IndexAxisValueFormatter(name)
    }

    /**
     * Only values are cleared; the names and x formatter stay for the next addData.
     */
    fun clearData() {
        if (data != null) {
            data!!.clearValues()
            notifyDataSetChanged()
            invalidate()
            refreshDrawableState()
        }
    }

    fun addData(dataArray : JSONArray) {

        val dataSet = arrayListOf<ILineDataSet>()

        for (d in 0 until dataArray.length()) {
            val entries = arrayListOf<Entry>()
            val data = dataArray.getJSONObject(d)
            val label = data.getString("label")
            val color = data.getString("color")

            val dataContent = data.getJSONObject("content")

            // Names ["Jan","Feb"] with content {"Jan":"3","Feb":"4.5"} give points (0,3) and
            // (1,4.5). getString also returns numeric JSON values as text, so those parse too.
            name.forEachIndexed { i, nameValue ->
                 val thisData = dataContent.getString(nameValue).toFloat()
                 entries.add(Entry(i.toFloat(),thisData))
            }

            val lineDataSet = LineDataSet(entries,label).apply {
                this.color = Color.parseColor(color)
                lineWidth = 3f
                mode = LineDataSet.Mode.CUBIC_BEZIER
                // Matching the circle and hole colours to the line makes each point a filled dot.
                setCircleColor(this.color)
                circleRadius = 5f
                setCircleHoleColor(this.color)
                valueFormatter = DefaultValueFormatter()
                setDrawValues(false)
            }
            dataSet.add(lineDataSet)
        }
        marker = LineMarkerView(ctx,this)
        setData(LineData(dataSet))
        // Shows five x units at a time, so longer name lists scroll by drag.
        setVisibleXRangeMaximum(5f)
        notifyDataSetChanged()
        invalidate()
        refreshDrawableState()

    }

}
