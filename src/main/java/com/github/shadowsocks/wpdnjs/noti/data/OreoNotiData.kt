/*
 * Settings for an Android O notification channel. The id, name and description are fixed at
 * construction. Vibration, importance and lockscreen visibility can be changed afterwards and
 * start at off, default and public.
 */
package com.github.shadowsocks.wpdnjs.noti.data

import android.app.Notification
import android.app.NotificationManager

data class OreoNotiData (val channelId: String, val channelName: CharSequence, val channelDescription: String) {
    var isChannelEnableVibrate : Boolean = false
    var channelImportance : Int = NotificationManager.IMPORTANCE_DEFAULT
    var channelLockscreenVisibility : Int = Notification.VISIBILITY_PUBLIC
}
