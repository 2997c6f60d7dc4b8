// Stand-in for Fabric Answers (com.crashlytics.android.answers, shut down, not served by any
// registry). It does the real work minimally: the app only starts it as a kit through Fabric.with.
package com.crashlytics.android.answers

import io.fabric.sdk.android.Kit

class Answers : Kit()
