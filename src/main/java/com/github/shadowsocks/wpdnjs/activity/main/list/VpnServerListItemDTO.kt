/*
 * Parcelable form of a server row. writeToParcel writes the twelve fields in declaration order,
 * and the private parcel constructor reads them back in that same order. CREATOR calls that
 * constructor when the receiving screen unpacks the extra. Nullable numbers and booleans go
 * through writeValue/readValue, so a null comes back as null and not as 0 or false.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list

import android.os.Parcel
import android.os.Parcelable

/**
 * One row of a server list; it travels back to the main screen as the "select_vpn_item" extra.
 * pluginName is "none" for every row and is saved as the selection's status.
 */
data class VpnServerListItemDTO(
    val isAds: Boolean?,
    val isUserAdd: Boolean?,
    val position: Int?,
    val countryKind: String?,
    val name: String?,
    val id: Long?,
    val host: String?,
    val port: Int?,
    val pw: String?,
    val method: String?,
    val pluginName: String?,
    val timestamp: Long?
) : Parcelable {

    /**
     * The reads must match writeToParcel one for one. If two writes were swapped, every later
     * field would be read as the wrong type. readValue(null) uses the default class loader, which
     * is enough for boxed primitives.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Boolean?, parcel.readValue(null) as Boolean?, parcel.readValue(null) as Int?,
        parcel.readString(), parcel.readString(), parcel.readValue(null) as Long?, parcel.readString(),
        parcel.readValue(null) as Int?, parcel.readString(), parcel.readString(), parcel.readString(),
        parcel.readValue(null) as Long?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(isAds)
        parcel.writeValue(isUserAdd)
        parcel.writeValue(position)
        parcel.writeString(countryKind)
        parcel.writeString(name)
        parcel.writeValue(id)
        parcel.writeString(host)
        parcel.writeValue(port)
        parcel.writeString(pw)
        parcel.writeString(method)
        parcel.writeString(pluginName)
        parcel.writeValue(timestamp)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * The companion is named CREATOR so that the JVM class gets the static CREATOR field that
     * Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<VpnServerListItemDTO> {
        override fun createFromParcel(parcel: Parcel) = VpnServerListItemDTO(parcel)
        override fun newArray(size: Int) = arrayOfNulls<VpnServerListItemDTO>(size)
    }
}
