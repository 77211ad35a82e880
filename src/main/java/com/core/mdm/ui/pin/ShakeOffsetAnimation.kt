/*
 * Plays a shrinking left-right shake on the given Animatable. It suspends until the shake finishes
 * and leaves the value at zero.
 */
package com.core.mdm.ui.pin

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.keyframes

internal suspend fun animateShakeOffset(shakeOffset: Animatable<Float, AnimationVector1D>) {
    shakeOffset.animateTo(
        targetValue = 0f,
        animationSpec = keyframes {
            durationMillis = 400
            0f at 0
            -12f at 60 using LinearEasing
            12f at 130 using LinearEasing
            -8f at 200 using LinearEasing
            8f at 270 using LinearEasing
            // Settling at 360 leaves the value resting at zero for the last 40 ms of the 400 ms
            // run.
            0f at 360
        },
    )
}
