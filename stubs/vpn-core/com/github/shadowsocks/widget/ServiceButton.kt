// Stand-in for the VPN core library's service button: a FloatingActionButton that shows the
// service state it is given (activated while the service runs).
package com.github.shadowsocks.widget

import android.content.Context
import android.util.AttributeSet
import com.github.shadowsocks.bg.BaseService
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ServiceButton(context: Context, attrs: AttributeSet? = null) : FloatingActionButton(context, attrs) {
    fun changeState(state: BaseService.State, previousState: BaseService.State, animate: Boolean) {
        isActivated = state.canStop
        isEnabled = state == BaseService.State.Idle || state == BaseService.State.Connected || state == BaseService.State.Stopped
        contentDescription = state.name
    }
}
