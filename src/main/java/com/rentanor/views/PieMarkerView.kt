/*
 * Shows the tooltip for a tapped donut slice. It finds the slice's color in the chart's single
 * data set, paints a color chip with it, and writes the entry label with its formatted value. The
 * chart passed in must already hold PieData. The shared marker layout's name row is hidden here.
 */
package com.rentanor.views

import android.content.Context
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.highlight.Highlight
import com.google.android.material.card.MaterialCardView
import com.rentanor.R

class PieMarkerView(private val ctx: Context, private val chart: BasePieChart) : MarkerView(ctx, R.layout.chart_marker_view) {

    private val nameText : TextView = findViewById(R.id.name)
    private val dataColorCard : MaterialCardView = findViewById(R.id.data_color)
    private val dataText : TextView = findViewById(R.id.data)

    init {
        // Gives MarkerView the chart it draws in, which it uses to keep the marker inside the
        // chart's bounds.
        chartView = chart
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Throws if the entry is null or is not a PieEntry.
        val pieEntry = e as PieEntry
        val dataSet = chart.data.dataSet as PieDataSet
        var color : Int?= null

        // Use the slice color of the highlighted entry
        dataSet.values.forEachIndexed { index, any ->
            if (any == pieEntry) {
                // If several values equal the entry, the last index wins; if none match, color
                // stays null and the chip falls back to black.
                color = dataSet.getColor(index)
            }
        }

        nameText.visibility = View.GONE


        dataColorCard.setCardBackgroundColor(color ?: ContextCompat.getColor(ctx, R.color.black))

        dataText.text = "${pieEntry.label}: ${dataSet.valueFormatter.getFormattedValue(pieEntry.value)}"

        // Called last so that MarkerView measures and lays out the view with the new text.
        super.refreshContent(e, highlight)
    }
}
