/*
 * Gson model of a response envelope with message, code, call identifiers, call URL and a result
 * flag, nesting the rcode payload as nullable data.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.recommend

import com.google.gson.annotations.SerializedName

data class SendRecommendGson(
    @SerializedName("msg")
    val msg: String ="",
    @SerializedName("code")
    val code: String="",
    @SerializedName("data")
    val data: Data?,
    @SerializedName("call_uniq")
    val callUniq: String="",
    @SerializedName("call_url")
    val callUrl: String="",
    @SerializedName("isResult")
    val isResult: Boolean =false
)
