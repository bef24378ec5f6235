/*
 * Gson model whose pingTime is read from the JSON key ping_time.
 */
package com.github.shadowsocks.wpdnjs.http.data

import com.google.gson.annotations.SerializedName

data class Data(
        @SerializedName("ping_time")
        val pingTime: Long = 0
)
