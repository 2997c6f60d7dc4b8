/*
 * Every curve gives 0 at t = 0 and 1 at t = 1. The two branches of easeInOutQuad both give 0.5 at
 * t = 0.5.
 */
package com.tech.analytics.util

/**
 * Easing curves of the refresh progress animation; apply maps elapsed time 0..1 to progress 0..1.
 */
enum class Easing {
    linear,
    easeInQuad,
    easeOutQuad,
    easeInOutQuad;

    fun apply(t: Double): Double = when (this) {
        linear -> t
        easeInQuad -> t * t
        easeOutQuad -> t * (2 - t)
        easeInOutQuad -> if (t < 0.5) 2 * t * t else -1 + (4 - 2 * t) * t
    }
}
