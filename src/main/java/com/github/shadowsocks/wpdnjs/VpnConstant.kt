package com.github.shadowsocks.wpdnjs

class VpnConstant {

    companion object {
        // 유저가 신청 할 시 처리할 VPN Profile ID 시작 값
        @JvmField val UserAddVpnIdStartNumber : Long = 90000
    }

}
