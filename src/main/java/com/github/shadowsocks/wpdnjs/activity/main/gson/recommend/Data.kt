/*
 * Gson model for a payload carrying one rcode string, empty by default.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.recommend

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("rcode")
    val rcode: String=""
)
