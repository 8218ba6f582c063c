package com.rentanor.photoutils

/**
     * Interface definition for a callback that can be executed whenever
     * the Image View moves
     *
     */
interface OnTouchImageViewListener {

    /**
     * No position is passed, so the call carries no movement details.
     */
    fun onMove()
}
