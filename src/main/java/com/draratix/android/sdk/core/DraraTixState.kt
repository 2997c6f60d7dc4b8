/*
 * connect sets INITIALIZING, then either INITIALIZED or back to NOT_INITIALIZED.
 */
package com.draratix.android.sdk.core

enum class DraraTixState {
    NOT_INITIALIZED,

    /** Connecting to the ad service. */
    INITIALIZING,
    INITIALIZED
}
