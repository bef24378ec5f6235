/*
 * Gson model of a ping reply: message, code and result flag, with the ping time nested in data.
 */
package com.github.shadowsocks.wpdnjs.http.data

import com.google.gson.annotations.SerializedName

data class VpnUsePingGson(
        @SerializedName("msg")
        val msg: String = "",

        @SerializedName("code")
        val code: String = "",

        @SerializedName("data")
        val data: Data,

        @SerializedName("isResult")
        val isResult: Boolean = false
)
