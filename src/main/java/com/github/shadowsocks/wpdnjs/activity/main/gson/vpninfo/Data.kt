package com.github.shadowsocks.wpdnjs.activity.main.gson.vpninfo

import com.google.gson.annotations.SerializedName

/**
 * servers is null when the reply carries no list.
 */
data class Data(
    @SerializedName("servers")
    val servers: List<Server>?
)
