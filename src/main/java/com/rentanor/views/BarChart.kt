/*
 * Compound view that inflates a title, a no-data message and a CustomBarChart from
 * R.layout.chart_bar, then shows either the message or the chart. The title is first read from the
 * BarChart styleable at construction, and later setData or noData replace it. setData passes the
 * name list before the JSON array because the chart looks up each value by those names.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rentanor.R
import org.json.JSONArray

class BarChart @JvmOverloads constructor(private val ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(ctx, attributeSet,defStyle) {

    private lateinit var titleText: TextView
    private lateinit var noDataText: TextView
    private lateinit var chart: CustomBarChart

    init {
        init(attributeSet)
    }

    private fun init(attributeSet: AttributeSet?) {
        // Inflating with this as the root attaches the layout's views to this ConstraintLayout,
        // and it must run before the lateinit lookups below.
        val view = inflate(ctx, R.layout.chart_bar,this)
        titleText = view.findViewById(R.id.title)
        noDataText = view.findViewById(R.id.no_data)
        chart = view.findViewById(R.id.chart)

        val styledAttr = ctx.obtainStyledAttributes(attributeSet,R.styleable.BarChart)

        try {
            // First attribute of the BarChart styleable holds the title
            val title = styledAttr.getString(R.styleable.BarChart_title) ?: ""
            titleText.text = title
        } catch (e: java.lang.Exception) {
            Log.e("View",e.message.toString())
        } finally {

            // Recycling in finally returns the TypedArray even when reading the title throws.
            styledAttr.recycle()
        }
    }

    fun setData(title: String, nameList : ArrayList<String>,data: JSONArray) {
        titleText.text = title
        noDataText.visibility = View.GONE
        chart.visibility = View.VISIBLE
        // Names must come first, since addData reads one value per name; an empty list yields data
        // sets with no entries.
        chart.setNameArray(nameList)
        chart.addData(data)
    }

    /**
     * Hides the chart and shows the message until a later setData.
     */
    fun  noData(title: String) {
        titleText.text = title
        noDataText.visibility = View.VISIBLE
        chart.visibility = View.GONE
    }
}
