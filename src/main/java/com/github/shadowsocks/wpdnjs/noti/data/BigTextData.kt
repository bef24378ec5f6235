/*
 * Holds the expanded title, long text and summary for a big-text notification.
 */
package com.github.shadowsocks.wpdnjs.noti.data

data class BigTextData(val bigContentTitle: String, val bigText: String, val summaryText : String)
