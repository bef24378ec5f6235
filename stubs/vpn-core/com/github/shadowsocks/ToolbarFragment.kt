// Stand-in for the VPN core library's ToolbarFragment: a fragment showing a Toolbar with the app
// name.
package com.github.shadowsocks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.shadowsocks.aidl.TrafficStats

open class ToolbarFragment : Fragment() {
    lateinit var toolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        toolbar = Toolbar(inflater.context).apply { title = context.getString(R.string.app_name) }
        return toolbar
    }

    open fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {}

    open fun onBackPressed(): Boolean = false
}
