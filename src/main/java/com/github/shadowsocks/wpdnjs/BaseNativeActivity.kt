package com.github.shadowsocks.wpdnjs

import com.github.shadowsocks.MainActivity

open class BaseNativeActivity : BaseActivity() {

    companion object {
        var mainActivity : MainActivity? = null
        // VPN 접속이 확실하게 접속이 됐을 때. 처리를 해야 하기 때문에 이 값을 관리합니다.
        var isShowVpnConnectionActivity : Boolean = false
    }
}
