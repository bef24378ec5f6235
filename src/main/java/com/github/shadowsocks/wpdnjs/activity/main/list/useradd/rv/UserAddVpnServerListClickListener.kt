package com.github.shadowsocks.wpdnjs.activity.main.list.useradd.rv

import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv.GetApiVpnServerListClickListener

/**
 * Row callbacks of the own-server list: the same three as the API server list.
 */
interface UserAddVpnServerListClickListener : GetApiVpnServerListClickListener
