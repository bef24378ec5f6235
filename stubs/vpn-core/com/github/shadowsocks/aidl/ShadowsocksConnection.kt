// Stand-in for the VPN core library's service connection: binds a callback to the Core stand-in,
// delivers its state reports on the given handler, and reports traffic every bandwidthTimeout ms
// while connected.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager

class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun trafficUpdated(profileId: Long, stats: TrafficStats) {}
        fun trafficPersisted(profileId: Long) {}
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    companion object {
        var testState: BaseService.State? = null
        var testProfileName: String? = null
        var testMsg: String? = null
        var testTrafficStats: TrafficStats? = null
    }

    private var callback: Callback? = null
    private var lastStats: TrafficStats? = null
    private val trafficTask = object : Runnable {
        override fun run() {
            val callback = callback ?: return
            if (bandwidthTimeout <= 0) return
            if (Core.state == BaseService.State.Connected) {
                val stats = Core.traffic(bandwidthTimeout, lastStats)
                lastStats = stats
                testTrafficStats = stats
                ProfileManager.activeId?.let { callback.trafficUpdated(it, stats) }
                callback.trafficUpdated(0L, stats)
            }
            handler.postDelayed(this, bandwidthTimeout)
        }
    }

    var bandwidthTimeout = 0L
        set(value) {
            field = value
            handler.removeCallbacks(trafficTask)
            if (value > 0 && callback != null) handler.postDelayed(trafficTask, value)
        }

    fun connect(context: Context, callback: Callback) {
        if (this.callback != null) return
        this.callback = callback
        Core.connections.add(this)
        val service = object : IShadowsocksService {
            // Fixed at connect time, whereas the library's service reports its current state on
            // each read.
            override val state = Core.state.ordinal
        }
        handler.post { this.callback?.onServiceConnected(service) }
        bandwidthTimeout = bandwidthTimeout
    }

    fun disconnect(context: Context) {
        Core.connections.remove(this)
        handler.removeCallbacks(trafficTask)
        callback = null
    }

    internal fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        handler.post {
            testState = state
            testProfileName = profileName
            testMsg = msg
            callback?.stateChanged(state, profileName, msg)
        }
    }
}
