/*
 * Sends one HTTP request through Volley, with a fixed set of common form params that describe the
 * device, the app and the login session. The constructor takes the request queue shared with
 * CustomVolley and fills the param map from Core_DeviceInfo and Core_AppPreference. Callers may
 * then chain addParam calls, and callRequest must come last, because it enqueues a StringRequest
 * whose getParams hands Volley that same map. The outcome reaches Core_CustomVolleyResponse
 * through response or error.
 */
package com.github.shadowsocks.wpdnjs.http

import android.content.Context
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.github.shadowsocks.wpdnjs.comm.Core_DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Core_Dlog

import java.util.HashMap

import kotlin.jvm.JvmOverloads

class Core_CustomVolley {
    private val context : Context
    private val method : Int
    private val url : String
    private val customVolleyResponse : Core_CustomVolleyResponse
    /**
     * This map is created in setCommParam, which the constructor always runs, so it is set before
     * addParam or callRequest can touch it.
     */
    private lateinit var commParams : MutableMap<String, String>
    private var rq : RequestQueue

    /**
     * By default the request is a POST, so the common params are sent as a form-encoded body.
     */
    constructor(context: Context, url: String, customVolleyResponse: Core_CustomVolleyResponse) : this(context, Request.Method.POST, url, customVolleyResponse)

    constructor(context: Context, method: Int, url: String, customVolleyResponse: Core_CustomVolleyResponse) {
        this.context = context
        this.method = method
        this.url = url
        this.customVolleyResponse = customVolleyResponse
        // The process's one queue, shared with CustomVolley.
        this.rq = CustomVolley.getRequestQueue(context)
        // This call must follow the field assignments, because setCommParam reads context to get
        // the preference values.
        setCommParam()
    }

    /**
     * Starts a fresh map and adds the twelve common params; the !! on each of the four preference
     * reads throws NullPointerException out of the constructor if that value is null.
     */
    private fun setCommParam() {
        commParams = HashMap()
        addParam(Core_AppScheme.CommParam.SERVICE, Core_DeviceInfo.SERVICE_NAME)
        addParam(Core_AppScheme.CommParam.OS_KIND, Core_DeviceInfo.OS)
        addParam(Core_AppScheme.CommParam.OS_VER, Core_DeviceInfo.OS_VERSION)
        addParam(Core_AppScheme.CommParam.DEVICE_ID, Core_DeviceInfo.DEVICE_ID)
        addParam(Core_AppScheme.CommParam.DEVICE_NAME, Core_DeviceInfo.DEVICE_NAME)
        addParam(Core_AppScheme.CommParam.APP_PACKAGE, Core_DeviceInfo.APP_PACKAGE)
        addParam(Core_AppScheme.CommParam.APP_VERSION, Core_DeviceInfo.APP_VERSION)
        addParam(Core_AppScheme.CommParam.UID, Core_AppPreference.getUid(context)!!)
        addParam(Core_AppScheme.CommParam.SELECT_LANG, Core_AppPreference.getSelectDeviceLang(context)!!)
        addParam(Core_AppScheme.CommParam.PROT_VER, Core_AppScheme.CommResultValue.PROT_VER)
        addParam(Core_AppScheme.CommParam.LOGIN_IDX, Core_AppPreference.getLoginIdx(context)!!)
        addParam(Core_AppScheme.CommParam.SESSION_TOKEN, Core_AppPreference.getSessionToken(context)!!)
    }

    /**
     * Stores one param and returns this for chaining; a repeated key replaces the earlier value,
     * so a caller can override a common param such as UID. If logging or the put throws, the trace
     * is printed and the param is dropped, but the chain goes on.
     */
    fun addParam(key: String, value: String): Core_CustomVolley {
        try {
            // the session token is masked in the log
            Core_Dlog.e("key : " + key + " | value : " + (if (key == Core_AppScheme.CommParam.SESSION_TOKEN) "***" else value))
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

        // The final URL is the stored base plus url with no separator added: base "A/" and url "b"
        // give "A/b", so one of the two must carry the slash.
        Core_Dlog.e(Core_AppPreference.getApiBaseUrl(context) + url)
        Core_Dlog.e(commParams.mapValues { if (it.key == Core_AppScheme.CommParam.SESSION_TOKEN) "***" else it.value }.toString())

        rq.add((object : StringRequest(method, Core_AppPreference.getApiBaseUrl(context) + url, Response.Listener { response ->
            Core_Dlog.e("response : " + response)
            // Volley hands this listener the body as a String, on the main thread for a queue
            // built by Volley.newRequestQueue.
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
