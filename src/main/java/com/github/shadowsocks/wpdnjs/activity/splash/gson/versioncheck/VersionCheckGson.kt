/*
 * Top-level version-check response read with Gson: msg and code strings, an optional data block
 * carrying the update details, the callUniq string and isResult flag.
 */
package com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck

import com.google.gson.annotations.SerializedName

data class VersionCheckGson(
    @SerializedName("msg")
    val msg: String = "",
    @SerializedName("code")
    val code: String = "",
    @SerializedName("data")
    val data: Data?,
    @SerializedName("call_uniq")
    val callUniq: String = "",
    @SerializedName("isResult")
    val isResult: Boolean = false
) {}
