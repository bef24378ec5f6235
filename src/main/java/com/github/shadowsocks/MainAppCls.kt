package com.github.shadowsocks

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.github.shadowsocks.wpdnjs.AppCommModule
import com.github.shadowsocks.wpdnjs.comm.Core_DeviceInfo

/**
 * The Application: sets up the common modules before any screen starts and keeps the stack of
 * live activities, so that a deep link can finish them all and start over.
 */
class MainAppCls : Application() {

    companion object {
        // Simple class name of the screen that was resumed last.
        var m_currentActivity: String = ""
    }

    private val activityStack = ArrayList<Activity>()

    override fun onCreate() {
        super.onCreate()
        AppCommModule(this, "협의", "협의", "G")
            .isSetEnableCommFuc(true)
            .isSetEnableDeviceInfo(true)
            .startModule()
        Core_DeviceInfo.initDeviceInfo(this)
        Core.init(this)
    }

    fun addActivityStack(activity: Activity) {
        if (!activityStack.contains(activity)) activityStack.add(activity)
    }

    fun finishActivityStack(activity: Activity) {
        activityStack.remove(activity)
    }

    /** Finishes every live activity, then starts the given one as a new task. */
    fun allActivityFinishAndStartActivity(intent: Intent) {
        for (activity in ArrayList(activityStack)) activity.finish()
        activityStack.clear()
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
