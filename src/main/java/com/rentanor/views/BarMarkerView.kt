/*
 * Popup drawn over a touched bar of the given chart. refreshContent finds the data set that holds
 * the entry and fills in three things: a category name from the x axis formatter, a colour swatch,
 * and "label: value" text. The x formatter is captured once at construction. CustomBarChart builds
 * a new marker on every addData, after setNameArray has installed the formatter.
 */
package com.rentanor.views

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import java.math.BigDecimal
import java.math.RoundingMode

class BarMarkerView(private val ctx: Context, private val chart : BaseBarChart) : MarkerView(ctx,R.layout.chart_marker_view) {
    private var nameText : TextView = findViewById(R.id.name)
    private var dataColorCard : MaterialCardView = findViewById(R.id.data_color)
    private var dataText : TextView = findViewById(R.id.data)
    private var xValueFormatter : ValueFormatter = chart.xAxis.valueFormatter

    init {
        // Gives the base MarkerView the chart it is drawn in.
        chartView = chart
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {

        val dataSets = chart.data.dataSets
        var ownerDataSet : BarDataSet? = null

        // Find the data set that owns the highlighted entry
        dataSets.forEach { dataSet ->
            if(dataSet.contains(e as BarEntry?)) {
                ownerDataSet = dataSet as BarDataSet
            }
        }
        // x is floored to a whole index because groupBars moves grouped bars off integer
        // positions; for example, 2.3 becomes 2 and names the third category.
        val name = e?.x?.let {
            BigDecimal(it.toString())
                .setScale(0, RoundingMode.FLOOR)
                .toFloat()
        }?.let { xValueFormatter.getFormattedValue(it) }

        nameText.text = name
        dataColorCard.setCardBackgroundColor( ownerDataSet?.color ?: ContextCompat.getColor(ctx, R.color.black) )
        dataText.text = "${ownerDataSet?.label}: ${e?.y?.let { ownerDataSet?.valueFormatter?.getFormattedValue(it) }}"

        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Center horizontally and place the marker above the touched point
        return MPPointF((-(width / 2)).toFloat(), -(height+5).toFloat())
    }

}
