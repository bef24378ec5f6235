/*
 * Gson maps the msg, code and isResult keys; every field has an empty or false default.
 */
package com.github.shadowsocks.wpdnjs.fcm

import com.google.gson.annotations.SerializedName

data class SendPushTokenJson(
    @SerializedName("msg") val msg: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("isResult") val isResult: Boolean = false
)
