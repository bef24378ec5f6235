/*
 * Row-tap callbacks, each given the tapped row's position: select, delete, modify.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv

interface GetApiVpnServerListClickListener {
    fun clickedItemPosition(position: Int)
    fun clickedUserAddDeleteBtn(position: Int)
    fun clickedUserAddModifyBtn(position: Int)
}
