// Stand-in for the VPN core library's generated BuildConfig.
package com.github.shadowsocks.core

object BuildConfig {
    const val DEBUG = true
}
