// Stand-in for the VPN core library's profile list fragment: a plain toolbar fragment whose list
// adapter only redraws.
package com.github.shadowsocks

import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.aidl.TrafficStats
import android.view.View
import android.view.ViewGroup

/**
 * Tracks its live instance and last persisted profile id, and shows traffic totals as the
 * subtitle; unlike the library's fragment, its adapter always holds zero items.
 */
class ProfilesFragment : ToolbarFragment() {
    companion object {
        var instance: ProfilesFragment? = null
    }

    val profilesAdapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = 0
    }
    var lastPersistedProfileId = -1L
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun onTrafficPersisted(profileId: Long) {
        lastPersistedProfileId = profileId
    }

    override fun onTrafficUpdated(profileId: Long, stats: TrafficStats) {
        toolbar.subtitle = "${stats.txTotal} / ${stats.rxTotal}"
    }
}
