// Stand-in for the MPAndroidChart classes the app calls, not the library: it stores values and draws nothing.
package com.github.mikephil.charting.animation

object Easing {
    fun interface EasingFunction {
        fun getInterpolation(input: Float): Float
    }

    @JvmField
    val EaseInOutQuad: EasingFunction = EasingFunction { t ->
        if (t < 0.5f) 2f * t * t else 1f - 2f * (1f - t) * (1f - t)
    }
}
