package com.github.shadowsocks.wpdnjs.activity.sign.gson.authcode

import com.google.gson.annotations.SerializedName

/**
 * Reply to the SMS auth code request. data is null when the request failed.
 */
data class AuthCodeSmsGson(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("code")
    val code: String = "",
    @SerializedName("data")
    val data: Data?,
    @SerializedName("isResult")
    val isResult: Boolean = false
)
