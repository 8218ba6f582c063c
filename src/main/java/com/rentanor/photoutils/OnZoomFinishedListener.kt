/*
 * Callback with a single hook that runs when zooming has finished.
 */
package com.rentanor.photoutils

interface OnZoomFinishedListener {
    fun onZoomFinished()
}
