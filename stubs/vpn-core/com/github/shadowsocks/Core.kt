// Stand-in for the VPN core library's Core object: no tunnel runs here. Starting moves the state
// through Connecting -> Connected and stopping through Stopping -> Stopped, reported to every
// connected ShadowsocksConnection; traffic is only what addTraffic has been handed.
package com.github.shadowsocks

import android.app.Application
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager

object Core {
    lateinit var app: Application
        private set
    var state = BaseService.State.Idle
        private set
    internal val connections = LinkedHashSet<ShadowsocksConnection>()
    private var txTotal = 0L
    private var rxTotal = 0L

    val activeProfileIds: Set<Long> get() = setOfNotNull(ProfileManager.activeId)

    /** A new app process: the service is idle, nothing is connected and no traffic has passed. */
    fun init(app: Application) {
        this.app = app
        state = BaseService.State.Idle
        connections.clear()
        txTotal = 0
        rxTotal = 0
    }

    fun switchProfile(id: Long) = ProfileManager.switchProfile(id)

    fun startService() {
        if (state.canStop) return
        report(BaseService.State.Connecting)
        report(BaseService.State.Connected)
    }

    fun reloadService() {
        if (!state.canStop) return
        report(BaseService.State.Connecting)
        report(BaseService.State.Connected)
    }

    fun stopService() {
        if (!state.canStop) return
        report(BaseService.State.Stopping)
        report(BaseService.State.Stopped)
    }

    /** Hands the stand-in bytes that went through the tunnel; nothing else makes traffic. */
    fun addTraffic(txBytes: Long, rxBytes: Long) {
        txTotal += txBytes
        rxTotal += rxBytes
    }

    internal fun traffic(intervalMs: Long, last: TrafficStats?): TrafficStats {
        val seconds = intervalMs / 1000.0
        fun rate(now: Long, before: Long) = if (seconds > 0) ((now - before) / seconds).toLong() else 0L
        return TrafficStats(rate(txTotal, last?.txTotal ?: txTotal), rate(rxTotal, last?.rxTotal ?: rxTotal), txTotal, rxTotal)
    }

    private fun report(newState: BaseService.State) {
        state = newState
        val name = ProfileManager.getProfile(ProfileManager.activeId)?.host
        for (connection in connections.toList()) connection.stateChanged(newState, name, null)
    }
}
