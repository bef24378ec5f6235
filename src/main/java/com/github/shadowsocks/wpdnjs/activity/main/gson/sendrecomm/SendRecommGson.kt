/*
 * Gson response envelope like SendRecommendGson but without call_url, whose nullable data holds
 * the server connection details above.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.sendrecomm

import com.google.gson.annotations.SerializedName

data class SendRecommGson(
    @SerializedName("msg")
    val msg: String="",
    @SerializedName("code")
    val code: String="",
    @SerializedName("data")
    val data: Data?,
    @SerializedName("call_uniq")
    val callUniq: String="",
    @SerializedName("isResult")
    val isResult: Boolean=false
)
