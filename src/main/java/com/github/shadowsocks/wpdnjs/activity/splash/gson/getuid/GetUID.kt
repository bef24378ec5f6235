/*
 * Target of the UID response parse; SplashActivity reads isResult and code first, and data's uid
 * only for code S001.
 */
package com.github.shadowsocks.wpdnjs.activity.splash.gson.getuid

import com.google.gson.annotations.SerializedName

data class GetUID(
        @SerializedName("msg")
        val msg: String = "",
        @SerializedName("code")
        val code: String = "",
        @SerializedName("data")
        val data: Data?,
        @SerializedName("isResult")
        val isResult: Boolean = false
)
