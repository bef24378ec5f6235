/*
 * Parcelable arguments for the own-server form. writeToParcel and the private parcel constructor
 * both handle the seven fields in declaration order. Null fields, which mean add mode, survive the
 * trip.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity.data

import android.os.Parcel
import android.os.Parcelable

/**
 * Opens the own-server form: in add mode every field is null, in modify mode they hold the row.
 */
data class UserAddFormatModeDTO(
    val isModifyMode: Boolean?,
    val id: Long?,
    val name: String?,
    val host: String?,
    val port: Int?,
    val password: String?,
    val method: String?
) : Parcelable {

    /**
     * Reads must follow the write order exactly: mode, id, name, host, port, password, method.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readValue(null) as Boolean?, parcel.readValue(null) as Long?, parcel.readString(), parcel.readString(),
        parcel.readValue(null) as Int?, parcel.readString(), parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeValue tags boxed values, so a null mode, id or port comes back as null.
        parcel.writeValue(isModifyMode)
        parcel.writeValue(id)
        parcel.writeString(name)
        parcel.writeString(host)
        parcel.writeValue(port)
        parcel.writeString(password)
        parcel.writeString(method)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<UserAddFormatModeDTO> {
        override fun createFromParcel(parcel: Parcel) = UserAddFormatModeDTO(parcel)
        override fun newArray(size: Int) = arrayOfNulls<UserAddFormatModeDTO>(size)
    }
}
