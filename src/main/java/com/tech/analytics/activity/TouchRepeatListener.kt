/*
 * Pauses an auto-scroll loop while a finger is down and restarts it after release, using runnables
 * and handlers owned by SubscriptionNewOptionsActivity. Kind 0 works with runnableAutoScroll on
 * handler, and kind 1 with runnable on handlerAutoScroll.
 */
package com.tech.analytics.activity

import android.view.MotionEvent
import android.view.View

class TouchRepeatListener(
    private val kind: Int,
    private val activity: SubscriptionNewOptionsActivity) : View.OnTouchListener{
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when(kind){
            0->{
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        // removeCallbacks drops any pending post of the runnable. The ?. call
                        // skips this step, and the repost below, when handler is null.
                        activity.handler?.removeCallbacks(activity.runnableAutoScroll)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Reposts after activity.delay, converted to Long milliseconds for
                        // postDelayed.
                        activity.handler?.postDelayed(activity.runnableAutoScroll, activity.delay.toLong())
                    }
                }
                // Returning false leaves the event unconsumed, so the view still handles its own
                // scrolling or clicks.
                return false
            }
            1->{
                when(event.action){
                    MotionEvent.ACTION_DOWN -> {
                        activity.handlerAutoScroll.removeCallbacks(activity.runnable)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Kind 1 waits a fixed 360 ms instead of reading activity.delay.
                        activity.handlerAutoScroll.postDelayed(activity.runnable, 360)
                    }
                }
                return false
            }
        }

        return false
    }
}
