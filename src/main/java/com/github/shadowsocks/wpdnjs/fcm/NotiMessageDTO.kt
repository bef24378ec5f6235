package com.github.shadowsocks.wpdnjs.fcm

/**
 * The push's "message" entry: push_type is "normal" or "image"; image_url is read only for "image".
 */
data class NotiMessageDTO(
    val push_type: String?,
    val title: String?,
    val text: String?,
    val click_url: String?,
    val image_url: String?
)
