/*
 * Holds immutable settings for a masking animation: color, intensity, drop-off, blend mode,
 * duration and start delay, each defaulting to a companion constant so callers pass only what they
 * change.
 */
package com.rentanor.utilities

import android.graphics.PorterDuff

data class MaskSpecs(
    val maskColor: Int = Companion.DEFAULT_MASK_COLOR,
    val intensity: Float = Companion.DEFAULT_INTENSITY,
    val dropOff: Float = Companion.DEFAULT_DROP_OFF,
    val maskMode: PorterDuff.Mode = Companion.DEFAULT_MASK_MODE,
    val animationDuration: Long = Companion.DEFAULT_ANIMATION_DURATION,
    val startDelayed: Long = Companion.DEFAULT_START_DELAYED
) {
    companion object {
        const val DEFAULT_MASK_COLOR = -0x222223
        const val DEFAULT_INTENSITY = 0f
        const val DEFAULT_DROP_OFF = 0.3f   //0.30000001192092896
        /**
         * This is a plain val because an enum value cannot be a const val.
         */
        val DEFAULT_MASK_MODE = PorterDuff.Mode.SRC_IN
        const val DEFAULT_ANIMATION_DURATION = 1200L
        const val DEFAULT_START_DELAYED = 0L
    }
}
