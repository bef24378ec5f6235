/*
 * Gson maps the install reply's JSON keys onto these fields, and CommInstallReceiver reads only
 * result and data.uniq. isResult stays false when the key is absent.
 */
package com.github.shadowsocks.wpdnjs.receiver

import com.google.gson.annotations.SerializedName

class SendInstallGson {

    @SerializedName("code")
    lateinit var  code: String
    @SerializedName("data")
    lateinit var  data: DataBean
    @SerializedName("message")
    lateinit var  message: String
    @SerializedName("result")
    var isResult: Boolean = false

    class DataBean {
        @SerializedName("uniq")
        lateinit var  uniq: String
    }
}
