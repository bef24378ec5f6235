/*
 * Shows an info screen with a home button that closes it and a fixed version label. It registers
 * itself with the base activity's live-activity tracking on create and removes itself on destroy.
 * On each resume it marks itself as current, and it binds the button and text only when
 * isResumeReSet() returns true.
 */
package com.github.shadowsocks.wpdnjs.activity.info

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.fcm.SendPushTokenJson
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.gson.Gson

class InfoActivity : BaseNativeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
        addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)

        // Widget binding depends on the base class's isResumeReSet(); when it returns false, this
        // resume leaves the views as they are.
        if (isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        setBtn()
        setVersionCode()
    }

    private fun setBtn() {
        val btn_home: ImageView = findViewById(R.id.iv_info_home_btn)

        btn_home.setOnClickListener {
            finish()
        }
    }

    private fun setVersionCode() {
        val tv_version: TextView = findViewById(R.id.tv_info_version_code)
        // The version text is a fixed string rather than a value read from the package, so it has
        // to be edited by hand.
        tv_version.text = "1.0.0"
    }

    private fun callConnection() {
        // Sends a request to AppScheme.Dummy.URL through CustomVolley with the parameters added
        // below, and hands the reply text to response() or the failure to error().
        CustomVolley(applicationContext, AppScheme.Dummy.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                // The reply is parsed with Gson into SendPushTokenJson, and only its isResult flag
                // is checked.
                val dummyJson: SendPushTokenJson = Gson().fromJson(response, SendPushTokenJson::class.java)
                if (dummyJson.isResult) {

                }
            }

            override fun error(volleyError: VolleyError) {
            }
        })
            .addParam(AppScheme.Dummy.Param.DUMMY, "DUMMY")
            .addParam(AppScheme.Dummy.Param.DUMMY, "DUMMY")
            .callRequest()
    }
}
