package com.github.shadowsocks.wpdnjs.activity.main.gson.vpninfo

import com.google.gson.annotations.SerializedName

/**
 * Reply to /serverlist.
 */
data class VpnServerInfoGson(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("code")
    val code: String = "",
    @SerializedName("data")
    val data: Data,
    @SerializedName("isResult")
    val isResult: Boolean = false
)
