/*
 * Draws its image and, while an animator runs, paints a horizontal gradient band over it that
 * moves with the animator's progress. The band's colour, width, blend mode, duration and start
 * delay come from XML attributes, read once into maskSpecs at construction. startAnimation and
 * stopAnimation create or drop the animator, and onDraw picks the plain path or the banded one by
 * whether an animator exists.
 */
package com.rentanor.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.rentanor.R
import com.rentanor.utilities.MaskSpecs

/**
 * An image view that sweeps a shimmer band, built from its [MaskSpecs], across its drawable.
 */
class ShimmerImageView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(ctx, attrs, defStyleAttr) {

    private val maskSpecs: MaskSpecs
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var animator: ValueAnimator? = null
    private var progress = 0f

    init {
        // The typed array is recycled in finally even if reading fails. The mode attribute holds
        // an ordinal into PorterDuff.Mode.values().
        val attributes = ctx.obtainStyledAttributes(attrs, R.styleable.ShimmerImageView)
        try {
            maskSpecs = MaskSpecs(
                maskColor = attributes.getColor(R.styleable.ShimmerImageView_maskSpecs_maskColor, MaskSpecs.DEFAULT_MASK_COLOR),
                intensity = attributes.getFloat(R.styleable.ShimmerImageView_maskSpecs_intensity, MaskSpecs.DEFAULT_INTENSITY),
                dropOff = attributes.getFloat(R.styleable.ShimmerImageView_maskSpecs_dropOff, MaskSpecs.DEFAULT_DROP_OFF),
                maskMode = PorterDuff.Mode.values()[attributes.getInt(
                    R.styleable.ShimmerImageView_maskSpecs_maskMode, MaskSpecs.DEFAULT_MASK_MODE.ordinal)],
                animationDuration = attributes.getInt(R.styleable.ShimmerImageView_maskSpecs_animationDuration,
                    MaskSpecs.DEFAULT_ANIMATION_DURATION.toInt()).toLong(),
                startDelayed = attributes.getInt(R.styleable.ShimmerImageView_maskSpecs_startDelayed,
                    MaskSpecs.DEFAULT_START_DELAYED.toInt()).toLong()
            )
            if (attributes.getBoolean(R.styleable.ShimmerImageView_startAnimation, false)) startAnimation()
        } finally {
            attributes.recycle()
        }
        paint.xfermode = PorterDuffXfermode(maskSpecs.maskMode)
    }

    fun startAnimation() {
        // Cancelling any earlier animator leaves only one driving progress. Each cycle runs from 0
        // to 1 and repeats without end, and the start delay comes only before the first cycle.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = maskSpecs.animationDuration
            startDelay = maskSpecs.startDelayed
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stopAnimation() {
        animator?.cancel()
        // Clearing the field makes the next onDraw draw the image without the band.
        animator = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // A zero width would make the stop positions below divide by zero, so the band is skipped
        // in that case too.
        if (animator == null || width == 0) {
            super.onDraw(canvas)
            return
        }
        // The offscreen layer keeps the blend mode acting on the image drawn into it, and
        // restoreToCount merges the result back.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.onDraw(canvas)
        // The band runs from one width left of the view to one width right of it.
        val left = (progress * 2 - 1) * width
        // Worked example: width 200, progress 0.25, dropOff 0.5 and intensity 0.5 give left -100,
        // half 50 and stops 0, 0.25, 0.625 and 1. The solid colour then covers x from -50 to 25
        // and fades to clear at -100 and at 100.
        val half = maskSpecs.dropOff.coerceIn(0.01f, 1f) * width / 2
        val centre = maskSpecs.intensity.coerceIn(0f, 1f)
        paint.shader = LinearGradient(
            left, 0f, left + width, 0f,
            intArrayOf(Color.TRANSPARENT, maskSpecs.maskColor, maskSpecs.maskColor, Color.TRANSPARENT),
            floatArrayOf(0f, (0.5f - half / width).coerceAtLeast(0f), (0.5f + half / width * centre).coerceAtMost(1f), 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.restoreToCount(layer)
    }
}
