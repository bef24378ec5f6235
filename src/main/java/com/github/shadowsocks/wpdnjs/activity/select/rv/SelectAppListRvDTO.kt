package com.github.shadowsocks.wpdnjs.activity.select.rv

import android.graphics.drawable.Drawable

/**
 * One launcher app; the list sorts by app name.
 */
data class SelectAppListRvDTO(
    val appIcon: Drawable,
    val packageName: String,
    val appName: String
) : Comparable<SelectAppListRvDTO> {
    override fun compareTo(other: SelectAppListRvDTO) = appName.compareTo(other.appName, ignoreCase = true)
}
