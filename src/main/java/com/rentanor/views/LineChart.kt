/*
 * Wrapper layout that inflates a title, a no-data message and a CustomLineChart. It takes its
 * first title from XML and switches between showing the chart with data and showing the no-data
 * message.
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
import org.json.JSONException

class LineChart @JvmOverloads constructor(private val ctx: Context, attrs: AttributeSet?=null, defStyleAttr: Int = 0)
    : ConstraintLayout(ctx, attrs, defStyleAttr) {

        private lateinit var chart: CustomLineChart
        private lateinit var titleText: TextView
        private lateinit var noDataText: TextView

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val view = View.inflate(ctx, R.layout.chart_line, this)

        titleText = view.findViewById(R.id.title)
        noDataText = view.findViewById(R.id.no_data)
        chart = view.findViewById(R.id.chart)

        val typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.LineChart)

        try {
            // A missing title attribute leaves the title empty rather than null.
            val rawTitle = typedArray.getString(R.styleable.LineChart_title) ?: ""

            titleText.text = rawTitle

        } catch (e: Exception) {
            Log.e("View", e.message.toString())
        } finally {
            // Recycle the TypedArray to free up resources
            typedArray.recycle()
        }
    }


    @Throws(JSONException::class)
    fun setData(title: String, nameList: ArrayList<String>, data: JSONArray) {
        titleText.text = title
        // Each call shows the chart again and hides the no-data text, undoing an earlier noData,
        // and passes the name list to the chart before the data. A JSONException from addData
        // reaches the caller after the visibility has already changed.
        noDataText.visibility = View.GONE
        chart.visibility = View.VISIBLE
        chart.setNameArray(nameList)
        chart.addData(data)
    }

    /**
     * The chart is hidden with GONE so the no-data text takes its space, until a later setData.
     */
    fun noData(title: String) {
        titleText.text = title
        noDataText.visibility = View.VISIBLE
        chart.visibility = View.GONE
    }
}
