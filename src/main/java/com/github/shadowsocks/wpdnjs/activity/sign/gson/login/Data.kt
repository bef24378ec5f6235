package com.github.shadowsocks.wpdnjs.activity.sign.gson.login

import com.google.gson.annotations.SerializedName

/**
 * The member's login index and session token, stored in AppPreference after a sign-in or sign-up.
 */
data class Data(
    @SerializedName("login_idx")
    val loginIdx: String = "",
    @SerializedName("session_token")
    val sessionToken: String = ""
)
