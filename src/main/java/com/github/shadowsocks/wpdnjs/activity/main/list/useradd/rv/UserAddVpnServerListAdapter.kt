package com.github.shadowsocks.wpdnjs.activity.main.list.useradd.rv

import android.content.Context
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv.GetApiVpnServerListAdapter

/**
 * The own-server list uses the same rows as the API server list.
 */
class UserAddVpnServerListAdapter(
    context: Context,
    dtoArrayList: ArrayList<VpnServerListItemDTO>,
    clickListener: UserAddVpnServerListClickListener,
    selectVpnServerId: Long
) : GetApiVpnServerListAdapter(context, dtoArrayList, clickListener, selectVpnServerId)
