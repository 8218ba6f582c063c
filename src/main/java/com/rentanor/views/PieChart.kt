package com.rentanor.views

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rentanor.R
import org.json.JSONArray
import org.json.JSONException

/**
 * PieChart class for creating a custom pie chart
 */
class PieChart @JvmOverloads constructor(
    private val ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(ctx, attrs, defStyleAttr) {
    // variable for title
    private lateinit var titleText: TextView
    // variable for text
    private lateinit var noDataText: TextView
    // variable for chart
    private lateinit var chart: CustomPieChart

    /**
     * init block
     */
    init {
        init(attrs)
    }

    /**
     * function to initialise all view
     */
    private fun init(attrs: AttributeSet?) {
        val view: View = inflate(ctx, R.layout.chart_pie, this)
        titleText = view.findViewById(R.id.title)
        noDataText = view.findViewById(R.id.no_data)
        chart = view.findViewById(R.id.chart)

        val typeArray: TypedArray = ctx.obtainStyledAttributes(attrs, R.styleable.PieChart)
        try {
            // title attribute
            val title = typeArray.getString(R.styleable.PieChart_title) ?: ""
            titleText.text = title
        } catch (e: Exception) {
            Log.e("View", "${e.message}")
        } finally {
            // Recycled in finally so the typed array is released whether or not reading the title
            // failed.
            typeArray.recycle()
        }
    }

    /**
     * function to add data
     */
    @Throws(JSONException::class)
    fun setData(title: String, data: JSONArray) {
        titleText.text = title
        noDataText.visibility = View.GONE
        chart.visibility = View.VISIBLE
        // A malformed entry throws JSONException to the caller, and the title is already updated
        // by then.
        chart.addData(data)
    }

    /**
     * function to add no data
     */
    fun noData(title: String) {
        titleText.text = title
        // Hides the chart until a later setData call shows it again.
        noDataText.visibility = View.VISIBLE
        chart.visibility = View.GONE
    }
}
