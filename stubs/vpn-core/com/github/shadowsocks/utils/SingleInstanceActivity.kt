// Stand-in for the VPN core library's SingleInstanceActivity: lets only the first live instance of
// an activity class (in this app process) through; it is released when that instance is destroyed.
package com.github.shadowsocks.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SingleInstanceActivity private constructor(private val activity: ComponentActivity) : LifecycleEventObserver {
    companion object {
        private val live = HashMap<Class<*>, ComponentActivity>()

        fun register(activity: ComponentActivity): SingleInstanceActivity? {
            val other = live[activity.javaClass]
            if (other != null && other.application === activity.application && !other.isDestroyed) {
                activity.finish()
                return null
            }
            live[activity.javaClass] = activity
            return SingleInstanceActivity(activity).also { activity.lifecycle.addObserver(it) }
        }
    }

    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) live.remove(activity.javaClass, activity)
    }
}
