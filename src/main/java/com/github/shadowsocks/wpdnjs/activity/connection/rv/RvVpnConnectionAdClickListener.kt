package com.github.shadowsocks.wpdnjs.activity.connection.rv

/**
 * <pre>
 * RvVpnConnectionAdClickListener Interface
 * __________
 */
interface RvVpnConnectionAdClickListener {
    /**
     * Item Click Listener
     *
     * @param position  Position
     */
    fun clickedPosition(position: Int)
}
