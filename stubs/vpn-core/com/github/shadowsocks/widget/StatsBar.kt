// Stand-in for the VPN core library's stats bar: a text bar showing the state and traffic it is
// given.
package com.github.shadowsocks.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.github.shadowsocks.bg.BaseService

class StatsBar(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var state = BaseService.State.Idle

    fun changeState(state: BaseService.State) {
        this.state = state
        text = state.name
    }

    fun updateTraffic(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        text = "${state.name}  ▲ $txRate B/s ▼ $rxRate B/s  ($txTotal / $rxTotal)"
    }

    fun testConnection() {
        text = "${state.name}: ${if (state == BaseService.State.Connected) "connected" else "not connected"}"
    }
}
