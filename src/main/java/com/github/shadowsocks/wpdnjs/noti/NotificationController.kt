/*
 * Posts heads-up notifications that open a given intent when tapped. callNormal builds and posts
 * on the calling thread. callBigPicture does the same work on a new thread, because it first
 * blocks while Glide fetches an image for a BigPictureStyle. Both share setNotificationBuilder,
 * which sets up the channel and the common fields on every call. The same millisecond-derived id
 * serves as both the notification id and the PendingIntent request code.
 */
package com.github.shadowsocks.wpdnjs.noti

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build

import com.bumptech.glide.Glide
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.noti.data.OreoNotiData

import java.util.concurrent.ExecutionException

class NotificationController(private val context: Context)  {

  fun callNormal(intent: Intent, icon : Int, strTicker : String, strContentTitle : String, strContent : String) {
    // Ids range from 0 to 999; for example, a clock of 1700000001234 gives 234.
    val nNotiId : Int = (System.currentTimeMillis() % 1000).toInt()
    val builder: Notification.Builder = setNotificationBuilder(context, icon, strTicker, strContentTitle, strContent)
    // The notification id is the request code, so each notification keeps its own intent extras.
    val pendingIntent : PendingIntent =
            PendingIntent.getActivity(context, nNotiId, intent, PendingIntent.FLAG_ONE_SHOT)
    builder.setContentIntent(pendingIntent)

    val nm : NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Posting with an id already on screen replaces that notification.
    nm.notify(nNotiId, builder.build())
  }

  fun callBigPicture(intent: Intent, icon : Int, strTicker : String, strContentTitle : String, strContent : String, strSummery : String, strImageUrl : String) {
    // The image is loaded synchronously, so the notification is built off the calling thread
    Thread(Runnable {
      val nNotiId : Int = (System.currentTimeMillis() % 1000).toInt()
      val builder: Notification.Builder = setNotificationBuilder(context, icon, strTicker, strContentTitle, strContent)
      val pendingIntent : PendingIntent =
              PendingIntent.getActivity(context, nNotiId, intent, PendingIntent.FLAG_ONE_SHOT)
      builder.setContentIntent(pendingIntent)

      val notification = Notification.BigPictureStyle()
      notification.setBuilder(builder)
      notification.setSummaryText(strSummery)
      var bitmap: Bitmap? = null
      try {
        // get() blocks until the 720x350 bitmap is ready. If the load fails, the exception is
        // printed and bitmap stays null.
        bitmap = Glide.with(context).load(strImageUrl)
                .asBitmap()
                .into(720, 350).get()
      } catch (e: InterruptedException) {
        e.printStackTrace()
      } catch (e: ExecutionException) {
        e.printStackTrace()
      }
      notification.bigPicture(bitmap);
      val nm : NotificationManager =
              context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      nm.notify(nNotiId, notification.build())
    }).start()
  }

  private fun setNotificationBuilder(context: Context, icon: Int, strTicker : String, strContentTitle : String, strContent : String) :
          Notification.Builder{
    val appName : String = context.resources.getString(R.string.app_name)
    val oreoNotiData = OreoNotiData(appName, appName, appName)
    // The app name serves as the channel id, name and description. NotificationUtil returns the id
    // to attach.
    val channelId : String = NotificationUtil.createNotificationChannel(context, oreoNotiData)
    val builder : Notification.Builder
    // The channel-aware constructor exists only from Android O onward; earlier versions use the
    // plain builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = Notification.Builder(context, channelId)
    } else {
      builder = Notification.Builder(context)
    }
    builder.setSmallIcon(icon)
    builder.setTicker(strTicker)
    builder.setWhen(System.currentTimeMillis())
    builder.setContentTitle(strContentTitle)
    builder.setContentText(strContent)
    // DEFAULT_ALL turns on the default sound, vibration and lights. PRIORITY_HIGH ranks the
    // notification before channels existed.
    builder.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH)
    // Tapping the notification dismisses it as well as firing the content intent.
    builder.setAutoCancel(true)
    return builder
  }
}
