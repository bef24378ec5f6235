/*
 * Provides a minimal screen that joins the application's activity stack on create and leaves it on
 * destroy. It marks itself current on every resume and rebuilds its widgets only when
 * isResumeReSet allows.
 */
package com.github.shadowsocks.wpdnjs

import android.os.Bundle
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.github.shadowsocks.wpdnjs.fcm.SendPushTokenJson
import com.google.gson.Gson
import com.android.volley.VolleyError

class DummyActivity : BaseNativeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MainAppCls 의 엑티비티 스택에 등록해 주세요.
        this.addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs before the isResumeReSet check, so m_Context and the recorded name point to this
        // screen first.
        setCurrentActivity(this)

        // True on first launch; after a return from stop, true only when isResumeStartOnOff was
        // set.
        if (this.isResumeReSet()){
            reConnectedWidget()
        }
    }

    private fun reConnectedWidget() {
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun callConnection(){
        // Builds the request for AppScheme.Dummy.URL, adds parameters inside let, and calls
        // callRequest on what that block returns; the response JSON is parsed into
        // SendPushTokenJson.
        CustomVolley(applicationContext, AppScheme.Dummy.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val resultJsonGroup = Gson().fromJson(response, SendPushTokenJson::class.java)
                resultJsonGroup.isResult

            }

            override fun error(volleyError: VolleyError) {

            }
        }).let {
            it.addParam(AppScheme.Dummy.Param.DUMMY, "DUMMY")
            it.addParam(AppScheme.Dummy.Param.DUMMY, "DUMMY")
        }.callRequest()
    }
}
