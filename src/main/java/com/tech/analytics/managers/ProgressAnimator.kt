/*
 * Holds the values, timing, easing and listener of one eased animation; ProgressAnimatorTask reads
 * them on timer.
 */
package com.tech.analytics.managers

import com.tech.analytics.util.Easing
import java.util.Timer

/**
 * Moves a value from startValue to targetValue over animationDuration seconds with easing; a Timer
 * running ProgressAnimatorTask drives it and reports to the listener.
 */
class ProgressAnimator {
    interface Listener {
        fun onProgress(value: Double)
        fun onFinish()
    }

    var easing: Easing = Easing.linear
    var startValue: Double = 0.0
    var currentValue: Double = 0.0
    var targetValue: Double = 0.0
    /** Seconds. */
    var animationDuration: Double = 0.0
    /** System.currentTimeMillis() when the animation started. */
    var startTime: Long = 0
    var timer: Timer? = null
    var listener: Listener? = null

    /**
     * Cancels and clears the timer; with no timer set it does nothing.
     */
    fun stopTimer() {
        timer?.cancel()
        timer = null
    }
}
