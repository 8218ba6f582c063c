package com.rentanor.photoutils

import android.widget.ImageView

/**
 * ZoomVariables is just a container class for the scale, focus point and
 * scale type used when zooming an image.
 *
 */
 data class ZoomVariables(
    var scale: Float,
    var focusX: Float,
    var focusY: Float,
    var scaleType: ImageView.ScaleType?
)
