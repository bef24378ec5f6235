// Stand-in for crash reporting (com.crashlytics.android.Crashlytics, not served): writes to the
// Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, tag, msg)
    }
}
