// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import com.github.mikephil.charting.data.LineData

open class LineChart(context: Context, attrs: AttributeSet) : BarLineChartBase<LineData>(context, attrs)
