/*
 * Holds the title and url of one row in the adapter's list.
 */
package com.github.shadowsocks.wpdnjs.activity.connection.rv

data class RvVpnConnectionAdDTO(
    val title: String,
    val url: String
)
