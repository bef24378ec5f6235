/*
 * Gson model of server connection details (host, password, method and port), with strings
 * defaulting to empty and the port to 0.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.sendrecomm

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("server")
    val server: String="",
    @SerializedName("password")
    val password: String="",
    @SerializedName("method")
    val method: String="",
    @SerializedName("server_port")
    val serverPort: Int=0
)
