package com.github.shadowsocks.wpdnjs.activity.sign.gson.login

import com.google.gson.annotations.SerializedName

/**
 * Reply to /login and /signup. data is null unless the code is S001.
 */
data class SignGson(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("code")
    val code: String = "",
    @SerializedName("data")
    val data: Data?,
    @SerializedName("isResult")
    val isResult: Boolean = false
)
