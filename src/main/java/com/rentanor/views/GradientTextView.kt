/*
 * Text view that paints its glyphs with a horizontal linear gradient. The constructor builds the
 * color list from up to three XML colors, and setColor or setColors can replace it later.
 * onSizeChanged turns the current list into a shader as wide as the view, and onDraw puts that
 * shader on the text paint before normal drawing. The shader is rebuilt only on a size change, so
 * it uses the colors held at that moment.
 */
package com.rentanor.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.rentanor.R

class GradientTextView @JvmOverloads constructor(private val ctx: Context, attrs: AttributeSet?=null, defStyleAttr: Int = 0)
    : AppCompatTextView(ctx, attrs, defStyleAttr) {

    private lateinit var colors: IntArray
    private lateinit var textShader: Shader

    init {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        val typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.GradientTextView)
        val colorList: ArrayList<Int> = arrayListOf()

        try {
            // Set color and text from attributes
            val color = typedArray.getColor(R.styleable.GradientTextView_colorOne, 0)
            val color2 = typedArray.getColor(R.styleable.GradientTextView_colorTwo, 0)
            val color3 = typedArray.getColor(R.styleable.GradientTextView_colorThree, 0)

            // A color of 0 counts as unset, so fully transparent black cannot be chosen; for
            // example colorOne=A and colorThree=C give [A, C].
            if (color != 0) {
                colorList.add(color)
            }
            if (color2 != 0) {
                colorList.add(color2)
            }
            if (color3 != 0) {
                colorList.add(color3)
            }

            // With no colors set, the primary and secondary color resources are used.
            colors = if (colorList.isEmpty()) {
                intArrayOf(
                    ContextCompat.getColor(ctx, R.color.primary), //default
                    ContextCompat.getColor(ctx, R.color.secondary) //default
                )
            } else {
                // A single attribute color is repeated, as LinearGradient needs at least two
                // colors.
                if (colorList.size == 1) colorList.add(colorList[0])
                colorList.toIntArray()
            }

        } catch (e: Exception) {
            Log.e("View", e.message.toString())
        } finally {
            // Recycle the TypedArray to free up resources
            typedArray.recycle()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The gradient runs from x=0 to the view width at constant y. Null positions space the
        // colors evenly, so three colors sit at 0, w/2 and w, and CLAMP holds the end colors
        // beyond that range.
        textShader = LinearGradient(
            0f, 0f, w.toFloat(), 0f,
            colors, null, Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        // The shader is set on each draw because this paint is the one super.onDraw uses for the
        // text.
        paint.shader = textShader
        super.onDraw(canvas)
    }

    fun setColors(colorArray: IntArray) {
        this.colors = colorArray
        invalidate()
    }

    /**
     * Applies the same zero filtering, default colors and single-color duplication as the
     * constructor; for example setColor(A) stores [A, A].
     */
    fun setColor(color: Int=0, color2: Int=0, color3: Int=0) {
        val colorList: ArrayList<Int> = arrayListOf()

        if (color != 0) {
            colorList.add(color)
        }
        if (color2 != 0) {
            colorList.add(color2)
        }
        if (color3 != 0) {
            colorList.add(color3)
        }
        // Update the gradient colors

        this.colors = if (colorList.isEmpty()) {
            intArrayOf(
                ContextCompat.getColor(ctx, R.color.primary), //default
                ContextCompat.getColor(ctx, R.color.secondary) //default
            )
        } else {
            if (colorList.size == 1) {
                colorList.add(colorList.first())
            }
            colorList.toIntArray()
        }
        invalidate()
    }
}
