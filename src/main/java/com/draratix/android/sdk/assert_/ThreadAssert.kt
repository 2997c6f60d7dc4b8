/*
 * Fails fast when main-thread-only code runs on another thread.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

/**
 * Checks that code which touches web views and their handlers runs on the main thread.
 */
class ThreadAssert {

    /** @throws IllegalStateException when called off the main thread */
    fun runningOnMainThread() {
        // Compares loopers; a thread that has no looper gets null here and fails too.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Expected to run on the main thread but ran on ${Thread.currentThread().name}"
        }
    }
}
