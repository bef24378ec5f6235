/*
 * Holds the image URL, title and summary for a big-picture notification.
 */
package com.github.shadowsocks.wpdnjs.noti.data

class BigPictureData(
    val imageUrl: String,
    val title: String,
    val summaryText : String
)
