package com.github.shadowsocks.wpdnjs.activity.main.gson.vpninfo

import com.google.gson.annotations.SerializedName

/**
 * One VPN server of the list; country_kind is a two-letter country code.
 */
data class Server(
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("country_kind")
    val countryKind: String = "",
    @SerializedName("name")
    val name: String = "",
    @SerializedName("host")
    val host: String = "",
    @SerializedName("port")
    val port: Int = 0,
    @SerializedName("password")
    val password: String = "",
    @SerializedName("method")
    val method: String = "",
    @SerializedName("latency")
    val latency: Int = 0
)
