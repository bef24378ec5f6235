/*
 * Gson model of the my-info reply envelope: message, code, call identifier, isResult flag, and the
 * member record in data, which is declared non-null.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.myinfo

import com.google.gson.annotations.SerializedName

data class GetMyInfoGson(
    @SerializedName("msg") val msg: String = "",
    @SerializedName("code") val code: String = "",
    @SerializedName("data") val data: Data,
    @SerializedName("call_uniq") val callUniq: String = "",
    @SerializedName("isResult") val isResult: Boolean = false
)
