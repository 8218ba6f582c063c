/*
 * Lists three fixed pixel positions: the center, top-left and bottom-right.
 */
package com.rentanor.photoutils

enum class FixedPixel {
    CENTER,
    TOP_LEFT,
    BOTTOM_RIGHT
}
