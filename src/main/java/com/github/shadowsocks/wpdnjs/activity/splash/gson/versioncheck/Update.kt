/*
 * Holds the update details from a version check: the updateUrl, updateMsg and updateType strings,
 * each defaulting to empty.
 */
package com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck

import com.google.gson.annotations.SerializedName

data class Update(
    @SerializedName("updateUrl")
    val updateUrl: String = "",
    @SerializedName("updateMsg")
    val updateMsg: String = "",
    @SerializedName("updateType")
    val updateType: String = ""
) {}
