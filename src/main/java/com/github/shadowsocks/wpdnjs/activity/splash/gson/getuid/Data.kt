/*
 * Holds the uid field of the UID response, which may be null.
 */
package com.github.shadowsocks.wpdnjs.activity.splash.gson.getuid

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("uid")
    val uid: String?
)
