// Stand-in for the VPN core library's DirectBoot helper: direct boot is off here, so nothing to do.
package com.github.shadowsocks.utils

object DirectBoot {
    fun update() {}
}
