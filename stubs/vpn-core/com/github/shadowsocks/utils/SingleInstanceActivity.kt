// Stand-in for the VPN core library's SingleInstanceActivity: lets only the first live instance of
// an activity class through; it is released when that instance is destroyed.
package com.github.shadowsocks.utils

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class SingleInstanceActivity private constructor(private val activity: ComponentActivity) : LifecycleEventObserver {
    companion object {
        private val live = HashSet<Class<*>>()

        fun register(activity: ComponentActivity): SingleInstanceActivity? {
            if (!live.add(activity.javaClass)) {
                activity.finish()
                return null
            }
            return SingleInstanceActivity(activity).also { activity.lifecycle.addObserver(it) }
        }
    }

    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) live.remove(activity.javaClass)
    }
}
