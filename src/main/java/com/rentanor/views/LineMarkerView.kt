/*
 * Shows a marker for a line chart. When an entry is picked, it lists, for each data set, the
 * entries at the same x whose y is near the picked one. Each match becomes a row with a small
 * square in the data set's color and the text "label: value", under a heading of the formatted x.
 * Matches are cached in a map and recomputed only when a different entry is picked. The rows
 * themselves are rebuilt on every refresh.
 */
package com.rentanor.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.utils.MPPointF
import com.google.android.material.card.MaterialCardView
import com.rentanor.R
import kotlin.math.roundToInt

class LineMarkerView(
   private val ctx: Context, private val chart: BaseLineChart
) : MarkerView(ctx, R.layout.chart_marker_view) {

    private val nameText: TextView = findViewById<TextView>(R.id.name)
    private val valueLayout: LinearLayout = findViewById<LinearLayout>(R.id.value_layout)
    private var currentEntry: Entry? = null
    /**
     * Read once at construction, so the heading keeps using this formatter even if the axis
     * formatter is replaced later.
     */
    private val xValueFormatter: ValueFormatter = chart.xAxis.valueFormatter
    /**
     * Maps each data set to its matching entries. It is a HashMap, so the order of rows across
     * data sets is not the chart's data set order.
     */
    private val highlighted = HashMap<ILineDataSet, ArrayList<Entry>>()

    init {
       // Links the marker to the chart, which MarkerView uses when positioning it.
       chartView = chart
    }

    override fun refreshContent(e: Entry?, highlight: Highlight?) {
        // Rows are cleared on every call because they are always rebuilt from the cached map
        // below.
        valueLayout.removeAllViews()
        // When the same entry is picked again, the matches from the earlier call are reused.
        if (currentEntry != e) {
            highlighted.clear()
            currentEntry = e
            // collect, per data set, the entries at the same x whose y lies within 5 of the selected entry
            chart.data.dataSets.forEach { iLineDataSet ->
                var entries: MutableList<Entry> = iLineDataSet.getEntriesForXValue(e!!.x);
                entries.forEach { entry ->
                    var didAdd = false
                    // For a picked y of 20, an entry at 23 is kept (difference 3) but one at 25 is
                    // not, since the limit of 5 is strict. An entry at exactly 20, including the
                    // picked entry itself, is kept by the equality branch.
                    if (entry.y > e!!.y)  {
                        if (entry.y - e!!.y < 5) {
                            didAdd = true
                        }
                    } else if ( e!!.y> entry.y ) {
                        if (e!!.y - entry.y < 5) {
                            didAdd = true
                        }
                    } else if (e!!.y == entry.y){
                        didAdd = true
                    }
                    if (didAdd) {
                        // A data set gets a list only after its first match, so data sets without
                        // matches produce no rows.
                        if (highlighted[iLineDataSet] == null) {
                            highlighted[iLineDataSet] = ArrayList<Entry>()
                        }
                        highlighted[iLineDataSet]!!.add(entry)
                    }
                }
            }
        }
        highlighted.keys.forEach { iLineDataSet ->
            highlighted[iLineDataSet]!!.forEach { entry ->
                val containerLayout = RelativeLayout(ctx)
                val containerLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                containerLayout.layoutParams = containerLayoutParams
                val valueMarker = MaterialCardView(ctx).apply {
                    this.id = View.generateViewId()
                    setCardBackgroundColor(iLineDataSet.color)
                    strokeWidth = 1
                    setStrokeColor(ContextCompat.getColor(ctx, R.color.white))
                    cardElevation = 0f
                    radius = 0f
                }
                // Turns 12dp into pixels for the square, so a density of 2 gives 24px. The end
                // margin of 2 is in raw pixels.
                val density = resources.displayMetrics.density
                val valueMarkerLayoutParams = RelativeLayout.LayoutParams(
                    (12f * density).roundToInt(),
                    (12f * density).roundToInt()
                )
                valueMarkerLayoutParams.marginEnd = 2
                valueMarkerLayoutParams.addRule(CENTER_VERTICAL)
                containerLayout.addView(valueMarker, valueMarkerLayoutParams)
                val valueLabel = TextView(ctx)
                valueLabel.setTextColor(ContextCompat.getColor(ctx, R.color.white))
                valueLabel.setTextSize(12f)
                val labelValue =
                    iLineDataSet.label + ": " + iLineDataSet.valueFormatter.getFormattedValue(
                        entry.y
                    )

                valueLabel.text = labelValue
                val valueLabelLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // Places the label after the square, which relies on the id generated for the
                // card.
                valueLabelLayoutParams.addRule(RelativeLayout.END_OF, valueMarker.id)
                containerLayout.addView(valueLabel, valueLabelLayoutParams)
                valueLayout.addView(containerLayout, valueLabelLayoutParams)
            }
        }

        // A null entry leaves the heading empty, as the text is set to null.
        val formattedValue: String? = e?.let { xValueFormatter.getFormattedValue(it.x) }
        nameText.text = formattedValue
        // Called last so the parent measures and lays out the marker after its rows and heading
        // are filled in.
        super.refreshContent(e, highlight)
    }

    override fun getOffset(): MPPointF {
        // Shifts the marker left by half its width and up by its height plus 5 pixels, so it sits
        // centered above the point. For example, a 200x80 marker gets the offset (-100, -85).
        return MPPointF(-(width / 2).toFloat(), -(height + 5).toFloat())
    }
}
