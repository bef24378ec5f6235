/*
 * Holds one server profile: numeric id, host, remote port, password and cipher method.
 */
package com.github.shadowsocks.wpdnjs.data

data class VpnProfileDTO(
    val id : Long,
    val host : String,
    val remotePort : Int,
    val password : String,
    val method : String
)
