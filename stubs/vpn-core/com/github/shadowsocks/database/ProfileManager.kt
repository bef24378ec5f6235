// Stand-in for the VPN core library's ProfileManager: keeps profiles in memory under the ids the
// app gives, one of them active.
package com.github.shadowsocks.database

object ProfileManager {
    private val profiles = LinkedHashMap<Long, Profile>()
    var activeId: Long? = null
        private set

    fun customCreateProfile(profile: Profile): Profile {
        profiles[profile.id] = profile
        return profile
    }

    fun getProfile(id: Long?): Profile? = profiles[id]

    fun switchProfile(id: Long): Profile? {
        activeId = id
        return profiles[id]
    }

    fun clear() {
        profiles.clear()
    }
}
