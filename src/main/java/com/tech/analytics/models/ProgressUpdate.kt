/*
 * RefreshManager posts one of these after each loaded key, always easeOut over one second.
 */
package com.tech.analytics.models

/**
 * A step of the refresh progress: move to targetValue (percent) in duration seconds with ease.
 */
class ProgressUpdate(val ease: Ease, val targetValue: Double, val duration: Double) {
    enum class Ease {
        linear,
        easeIn,
        easeOut,
        easeInOut
    }
}
