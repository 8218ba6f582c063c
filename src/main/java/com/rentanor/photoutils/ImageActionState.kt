/*
 * Lists the touch states: idle, drag, zoom, fling and animated zoom.
 */
package com.rentanor.photoutils

internal enum class ImageActionState {
    NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
}
