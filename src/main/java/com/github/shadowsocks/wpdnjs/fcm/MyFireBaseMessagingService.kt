/*
 * Turns incoming Firebase push messages into local notifications. onMessageReceived takes the
 * "message" data entry, and sendNotification parses it with Gson as JSON into NotiMessageDTO.
 * push_type, title, text and click_url must all be present, or a NullPointerException is thrown.
 * An empty or missing image_url forces the "normal" path; otherwise "image" builds a big-picture
 * notification. Both paths open MainActivity with the click URL in the "push_click_url" extra and
 * hand the texts to NotificationController.
 */
package com.github.shadowsocks.wpdnjs.fcm

import android.content.Intent
import android.text.TextUtils

import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.noti.NotificationController
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

class MyFireBaseMessagingService : FirebaseMessagingService() {
    override fun onCreate() {
        super.onCreate()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Dlog.d("From: " + remoteMessage.from)
        if (remoteMessage.data.isNotEmpty()) {
            Dlog.d("Message data payload: " + remoteMessage.data)
        }
        // A payload without a "message" key throws instead of being ignored.
        remoteMessage.data["message"]?.let {
            sendNotification(it)
        } ?: run {
            throw NullPointerException()
        }
    }
    private fun sendNotification(messageBody: String) {
        Dlog.e("messageBody : " + messageBody)
        val notiMessageDTO = Gson().fromJson(messageBody, NotiMessageDTO::class.java)

        // This is a var so it can be downgraded to "normal" below; any push_type other than
        // "image" or "normal" matches no branch, and no notification is shown.
        var PUSH_TYPE : String =
            notiMessageDTO.push_type ?: run {
                throw NullPointerException()
            }

        val TITLE : String =
            notiMessageDTO.title ?: run {
                throw NullPointerException()
            }

        val TEXT1 : String =
            notiMessageDTO.text ?: run {
                throw NullPointerException()
            }

        val CLICK_URL : String =
            notiMessageDTO.click_url ?: run {
                throw NullPointerException()
            }

        val IMAGE_URL : String? = notiMessageDTO.image_url

        // Without an image the push is shown as a normal notification
        if(TextUtils.isEmpty(IMAGE_URL)) {
            PUSH_TYPE = "normal"
        }

        when (PUSH_TYPE) {
            "image" -> {
                // The non-null assertion holds because reaching "image" means IMAGE_URL passed the
                // emptiness check above.
                imageNotification(IMAGE_URL!!, CLICK_URL, TITLE, TEXT1)
            }
            "normal" -> {
                normalNotification(CLICK_URL, TITLE, TEXT1)
            }
        }
    }
    private fun normalNotification(CLICK_URL: String, TITLE: String, TEXT1: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP lets a MainActivity already on top receive this intent instead of
            // starting a new instance.
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        intent.putExtra("push_click_url", CLICK_URL)
        var oController = NotificationController(applicationContext);
        oController.callNormal(intent, R.mipmap.ic_launcher, TITLE, TITLE, TEXT1);
    }

    private fun imageNotification(IMAGE_URL: String, CLICK_URL: String, TITLE: String, TEXT1: String) {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        intent.putExtra("push_click_url", CLICK_URL)
        var oController = NotificationController(applicationContext);
        oController.callBigPicture(intent, R.mipmap.ic_launcher, TITLE, TITLE, TEXT1, TEXT1, IMAGE_URL);
    }
}
