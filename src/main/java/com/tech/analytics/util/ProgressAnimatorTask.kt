/*
 * On each timer tick, moves the animator's currentValue from startValue towards targetValue by the
 * eased fraction of animationDuration. The duration is given in seconds and converted to
 * milliseconds here.
 */
package com.tech.analytics.util

import com.tech.analytics.managers.ProgressAnimator
import java.util.TimerTask

/**
 * One tick of a ProgressAnimator: sets currentValue for the elapsed time, reports it, and stops
 * the timer and reports the finish once the duration has passed.
 */
class ProgressAnimatorTask(private val animator: ProgressAnimator) : TimerTask() {
    override fun run() {
        val durationMs = animator.animationDuration * 1000
        // A zero or negative duration jumps straight to the end. Example: animating 0 to 100 over
        // 2 s with linear easing gives 25 after 500 ms.
        val fraction = if (durationMs <= 0) 1.0 else ((System.currentTimeMillis() - animator.startTime) / durationMs).coerceIn(0.0, 1.0)
        animator.currentValue = animator.startValue + (animator.targetValue - animator.startValue) * animator.easing.apply(fraction)
        animator.listener?.onProgress(animator.currentValue)
        if (fraction >= 1.0) {
            animator.stopTimer()
            animator.listener?.onFinish()
        }
    }
}
