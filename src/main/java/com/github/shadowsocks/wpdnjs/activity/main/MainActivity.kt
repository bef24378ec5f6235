/*
 * Drives the main screen: a side drawer opened from a menu button, and a pair of on/off images
 * that swap visibility when tapped. Every resume registers the activity as current and checks the
 * stored push token. If the token is empty, it asks Firebase Instance ID for one and posts it to
 * AppScheme.SendPushToken.URL through CustomVolley. The token is saved to AppPreference only when
 * the server's reply has isResult true. Widget binding runs only when isResumeReSet() allows it,
 * but the token check runs on every resume.
 */
package com.github.shadowsocks.wpdnjs.activity.main

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.android.volley.VolleyError
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.fcm.SendPushTokenJson
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson

class MainActivity : BaseNativeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)

        // Because this runs ahead of the isResumeReSet gate, an empty stored token causes a new
        // fetch and post every time the screen resumes.
        getFcmToken()

        if (isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        setDrawLayout()
        setVpnStartBtn()
    }

    private fun setDrawLayout() {
        //drawer set
        val btn_side_menu: ImageView = findViewById(R.id.iv_main_home_btn)
        btn_side_menu.setOnClickListener {
            // The drawer is looked up when the button is clicked, not when the listener is bound.
            val drawer = findViewById<DrawerLayout>(R.id.drawer)
            drawer.openDrawer(GravityCompat.START)
        }
    }

    private fun setVpnStartBtn() {
        val btn_main_vpn_on: ImageView = findViewById(R.id.iv_main_vpn_on)
        // The two images form a toggle: each click hides the tapped image and shows the other one.
        // Only visibility is changed here.
        btn_main_vpn_on.setOnClickListener {
            btn_main_vpn_on.visibility = View.GONE

            val btn_main_vpn_off: ImageView = findViewById(R.id.iv_main_vpn_off)
            btn_main_vpn_off.visibility = View.VISIBLE
        }

        val btn_main_vpn_off: ImageView = findViewById(R.id.iv_main_vpn_off)
        btn_main_vpn_off.setOnClickListener {
            btn_main_vpn_off.visibility = View.GONE

            val btn_main_vpn_on: ImageView = findViewById(R.id.iv_main_vpn_on)
            btn_main_vpn_on.visibility = View.VISIBLE
        }
    }

    private fun sendPushToken(pushToken: String) {
        CustomVolley(applicationContext, AppScheme.SendPushToken.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val sendPushTokenJson: SendPushTokenJson = Gson().fromJson(response, SendPushTokenJson::class.java)
                // The token is stored only on isResult; otherwise, and also when error() is
                // called, the preference stays empty, and getFcmToken sends the token again on the
                // next resume.
                if (sendPushTokenJson.isResult) {
                    AppPreference.setPushToken(m_Context, pushToken)
                }
            }

            override fun error(volleyError: VolleyError) {
            }
        })
            .addParam(AppScheme.SendPushToken.Param.PUSH_TOKEN, pushToken)
            .callRequest()
    }

    private fun getFcmToken() {
        // The !! throws if AppPreference returns null, and TextUtils.isEmpty treats "" as a
        // missing token.
        val preferencePushToken: String = AppPreference.getPushToken(m_Context)!!

        if (TextUtils.isEmpty(preferencePushToken)) {
            val instanceIdResult: Task<InstanceIdResult> = FirebaseInstanceId.getInstance().instanceId
            instanceIdResult.addOnCompleteListener(
                OnCompleteListener<InstanceIdResult> { task ->
                    if (!task.isSuccessful) {
                        // On failure the exception is only logged. Nothing is stored, so the next
                        // resume tries again.
                        Log.e("getInstanceId failed : ", "${task.exception}")
                        return@OnCompleteListener
                    }

                    // The !! assumes that a successful task always carries a non-null result.
                    val token = task.result!!.token

                    sendPushToken(token)
                })
        }
    }
}
