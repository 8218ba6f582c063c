/*
 * Callback that receives a touch event with the view and a bitmap coordinate.
 */
package com.rentanor.photoutils

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View

interface OnTouchCoordinatesListener {
    fun onTouchCoordinate(view: View?, event: MotionEvent?, bitmapPoint: PointF?)
}
