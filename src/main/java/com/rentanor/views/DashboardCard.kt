/*
 * Card layout that inflates a title, subtitle and content text, fills them from XML attributes at
 * construction, and lets callers replace the texts or gradient colors later. Title and content are
 * gradient views that are always given the same colors, while the subtitle is a plain TextView and
 * is never tinted.
 */
package com.rentanor.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.rentanor.R

class DashboardCard @JvmOverloads constructor(private val ctx: Context, attrs: AttributeSet?=null, defStyleAttr: Int = 0)
    : ConstraintLayout(ctx, attrs, defStyleAttr) {

        private lateinit var titleText: GradientTextView
        private lateinit var subtitleText: TextView
        private lateinit var contentText: GradientTextView

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val view = View.inflate(ctx, R.layout.chart_card, this)

        titleText = view.findViewById(R.id.title)
        subtitleText = view.findViewById(R.id.subtitle)
        contentText = view.findViewById(R.id.content)

        // Attributes are read by raw index: 0, 2 and 1 give the first, second and third gradient
        // colors, and 3, 4 and 5 give content, title and subtitle. A missing color reads as 0,
        // which GradientTextView.setColor drops, and a missing string becomes empty.
        val typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.DashboardCard)

        try {
            // Set color and text from attributes
            val color = typedArray.getColor(0, 0)
            val color2 = typedArray.getColor(2, 0)
            val color3 = typedArray.getColor(1, 0)
            val title = typedArray.getString(4) ?: ""
            val subtitle = typedArray.getString(5) ?: ""
            val content = typedArray.getString(3) ?: ""

            titleText.text = title
            subtitleText.text = subtitle
            contentText.text = content

            titleText.setColor(color, color2, color3)
            contentText.setColor(color, color2, color3)

        } catch (e: Exception) {
            Log.e("View", e.message.toString())
        } finally {
            // Recycle the TypedArray to free up resources
            typedArray.recycle()
        }
    }

    fun setData(title: String, subtitle: String, content: String) {
        titleText.text = title
        subtitleText.text = subtitle
        contentText.text = content
    }

    fun setColor(color: Int=0, color2: Int=0, color3: Int=0) {
        titleText.setColor(color, color2, color3)
        contentText.setColor(color, color2, color3)
    }

    /**
     * The array is passed on as it is, without the zero filtering or two-color padding that
     * setColor applies, so callers must supply at least two colors themselves.
     */
    fun setColors(colors: IntArray) {
        titleText.setColors(colors)
        contentText.setColors(colors)
    }
}
