/*
 * Callback through which a list row reports its tapped position.
 */
package com.github.shadowsocks.wpdnjs.activity.select.rv

interface SelectAppListClickListener {
    fun clickedPosition(position:Int)
}
