/*
 * Sends one HTTP request through Volley with common form params about the device, the app and the
 * login session, and owns the single request queue that Core_CustomVolley also uses. Construction
 * fetches that queue and fills the param map from DeviceInfo and AppPreference. Callers may chain
 * addParam calls, and callRequest comes last, enqueuing a StringRequest whose getParams returns
 * the same map. Results go to CustomVolleyResponse as a string body or a VolleyError.
 */
package com.github.shadowsocks.wpdnjs.http

import android.content.Context
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.data.AppPreference

import java.util.HashMap

import kotlin.jvm.JvmOverloads

class CustomVolley {
    private val context : Context
    private val method : Int
    private val url : String
    private val customVolleyResponse : CustomVolleyResponse
    /**
     * This map is created in setCommParam, which the constructor always runs, so it is set before
     * addParam or callRequest use it.
     */
    private lateinit var commParams : MutableMap<String, String>
    private var rq : RequestQueue

    companion object {
        // One queue for the process, also used by Core_CustomVolley: each queue starts dispatcher
        // threads that are never stopped.
        private var requestQueue : RequestQueue? = null

        @Synchronized
        internal fun getRequestQueue(context: Context) : RequestQueue =
            requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
    }

    /**
     * By default the request is a POST, so the common params are sent as a form-encoded body.
     */
    constructor(context: Context, url: String, customVolleyResponse: CustomVolleyResponse) : this(context, Request.Method.POST, url, customVolleyResponse)

    constructor(context: Context, method: Int, url: String, customVolleyResponse: CustomVolleyResponse) {
        this.context = context
        this.method = method
        this.url = url
        this.customVolleyResponse = customVolleyResponse
        this.rq = getRequestQueue(context)
        // This call must follow the field assignments, because setCommParam reads context.
        setCommParam()
    }

    /**
     * Starts a fresh map and adds the twelve common params; the !! on each of the four
     * AppPreference reads throws NullPointerException out of the constructor if that value is
     * null.
     */
    private fun setCommParam() {
        commParams = HashMap()
        addParam(AppScheme.CommParam.SERVICE, DeviceInfo.SERVICE_NAME)
        addParam(AppScheme.CommParam.OS_KIND, DeviceInfo.OS)
        addParam(AppScheme.CommParam.OS_VER, DeviceInfo.OS_VERSION)
        addParam(AppScheme.CommParam.DEVICE_ID, DeviceInfo.DEVICE_ID)
        addParam(AppScheme.CommParam.DEVICE_NAME, DeviceInfo.DEVICE_NAME)
        addParam(AppScheme.CommParam.APP_PACKAGE, DeviceInfo.APP_PACKAGE)
        addParam(AppScheme.CommParam.APP_VERSION, DeviceInfo.APP_VERSION)
        addParam(AppScheme.CommParam.UID, AppPreference.getUid(context)!!)
        addParam(AppScheme.CommParam.SELECT_LANG, AppPreference.getSelectDeviceLang(context)!!)
        // The protocol version comes from Core_AppScheme, which is the same constant that
        // Core_CustomVolley sends.
        addParam(AppScheme.CommParam.PROT_VER, Core_AppScheme.CommResultValue.PROT_VER)
        addParam(AppScheme.CommParam.LOGIN_IDX, AppPreference.getLoginIdx(context)!!)
        addParam(AppScheme.CommParam.SESSION_TOKEN, AppPreference.getSessionToken(context)!!)
    }

    /**
     * Stores one param and returns this for chaining; a repeated key replaces the earlier value.
     * If logging or the put throws, the trace is printed and the param is dropped, but the chain
     * continues.
     */
    fun addParam(key: String, value: String): CustomVolley {
        try {
            // the session token is masked in the log
            Dlog.e("key : " + key + " | value : " + (if (key == AppScheme.CommParam.SESSION_TOKEN) "***" else value))
            commParams.put(key, value)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return this
    }

    @JvmOverloads
    fun callRequest(strTag: String = "") {
        var strTag: String? = strTag
        if (TextUtils.isEmpty(strTag)) {
            strTag = "__NONE__"
        }

        // The base URL is read again for the request itself and joined to url with no separator:
        // base "A/" and url "b" give "A/b".
        Dlog.e(AppPreference.getApiBaseUrl(context) + url)
        Dlog.e(commParams.mapValues { if (it.key == AppScheme.CommParam.SESSION_TOKEN) "***" else it.value }.toString())

        rq.add((object : StringRequest(method, AppPreference.getApiBaseUrl(context) + url, Response.Listener { response ->
            Dlog.e("response [" + url + "]: " + response)
            customVolleyResponse.response(response)
        }, Response.ErrorListener { error ->
            customVolleyResponse.error(error)
        }) {
            // Volley reads this only when building a request body, so with GET none of
            // these params are sent.
            override fun getParams(): MutableMap<String, String>? {
                // Returns the live map, not a copy.
                return commParams
            }
        }).also { it.setTag(strTag) })
    }
}
