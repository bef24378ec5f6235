package com.github.shadowsocks.wpdnjs.noti

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.github.shadowsocks.wpdnjs.noti.data.OreoNotiData

object NotificationUtil {
    /**
     * Creates (or updates) the channel that OreoNotiData describes and returns its id. Below O
     * there are no channels and only the id is returned.
     */
    fun createNotificationChannel(context: Context, oreoNotiData: OreoNotiData): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(oreoNotiData.channelId, oreoNotiData.channelName, oreoNotiData.channelImportance)
            channel.description = oreoNotiData.channelDescription
            channel.enableVibration(oreoNotiData.isChannelEnableVibrate)
            channel.lockscreenVisibility = oreoNotiData.channelLockscreenVisibility
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return oreoNotiData.channelId
    }
}
