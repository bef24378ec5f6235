// Stand-in for the VPN core library's service interface: state is an index into BaseService.State.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
}
