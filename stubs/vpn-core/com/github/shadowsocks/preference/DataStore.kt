// Stand-in for the VPN core library's DataStore: an in-memory store that tells its listeners of
// each change; the service runs in VPN mode without direct boot.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

object DataStore {
    val publicStore = ObservableDataStore()
    val serviceMode: String get() = publicStore.getString("serviceMode", "vpn")!!
    val directBootAware: Boolean get() = publicStore.getBoolean("directBootAware", false)

    class ObservableDataStore : PreferenceDataStore() {
        // Values live only in this HashMap and are lost when the process ends, unlike the
        // library's public store, which keeps them in a database.
        private val values = HashMap<String, Any?>()
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)
        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)

        private fun put(key: String, value: Any?) {
            values[key] = value
            for (listener in listeners.toList()) listener.onPreferenceDataStoreChanged(this, key)
        }

        override fun putString(key: String, value: String?) = put(key, value)
        override fun putBoolean(key: String, value: Boolean) = put(key, value)
        override fun getString(key: String, defValue: String?) = values[key] as String? ?: defValue
        override fun getBoolean(key: String, defValue: Boolean) = values[key] as Boolean? ?: defValue
    }
}
