package com.github.shadowsocks.wpdnjs.activity.sign.gson.authcode

import com.google.gson.annotations.SerializedName

/**
 * The authcode names the SMS request; sign-up sends it back with the code the user typed.
 */
data class Data(
    @SerializedName("authcode")
    val authcode: String = ""
)
