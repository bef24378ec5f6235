/*
 * Gson model of the member record held in GetMyInfoGson's data field. Each property maps to the
 * JSON key named in its @SerializedName. The three mobile fields are nullable, and the others
 * declare defaults.
 */
package com.github.shadowsocks.wpdnjs.activity.main.gson.myinfo

import com.google.gson.annotations.SerializedName

data class Data(
    @SerializedName("member_id") val memberId: String = "",
    @SerializedName("vip_expire_datetime") val vipExpireDatetime: String = "",
    @SerializedName("mobile_country_dial") val mobileCountryDial: String?,
    @SerializedName("is_vip") val isVip: Boolean = false,
    @SerializedName("reg_datetime") val regDatetime: String = "",
    @SerializedName("mobile_number") val mobileNumber: String?,
    @SerializedName("mobile_auth") val mobileAuth: String?,
    @SerializedName("member_level") val memberLevel: String = ""
)
