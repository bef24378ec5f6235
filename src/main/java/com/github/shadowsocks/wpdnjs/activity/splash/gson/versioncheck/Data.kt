/*
 * Wraps the update block of the version-check response's data object.
 */
package com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("update")
    val update: Update
) {}
