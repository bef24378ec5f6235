/*
 * Two-step sign-up. The SMS button needs the dial code and number, requests a code, and keeps the
 * returned authcode in strAuthCode. The sign-up button needs all five fields plus a stored
 * authcode. It then posts the fields with that authcode, and onSignReply handles the reply with
 * sign-up's success code. The screen registers with the live activity list in onCreate,
 * unregisters in onDestroy, and wires its widgets in onResume when isResumeReSet returns true.
 */
package com.github.shadowsocks.wpdnjs.activity.sign.up

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.VolleyError
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.activity.sign.checkEmptyEditText
import com.github.shadowsocks.wpdnjs.activity.sign.onSignReply
import com.github.shadowsocks.wpdnjs.activity.sign.gson.authcode.AuthCodeSmsGson
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.gson.Gson

/**
 * Sign-up: id, password and mobile number, confirmed with an SMS code. On success the login is
 * stored and the main screen opens.
 */
class SignUpActivity : BaseNativeActivity() {

    // What /authcodeSms returned; sign-up sends it with the code the user typed.
    private var strAuthCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
        if (isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        findViewById<AppCompatButton>(R.id.btn_sign_up_request_sms).setOnClickListener {
            // Only the dial code and number are needed to request the SMS. The id and password can
            // still be empty at this point.
            if (checkEmptyEditText(R.id.et_sign_up_mobile_dial to R.string.sign_up_alert_please_insert_mobile_dial,
                            R.id.et_sign_up_mobile_number to R.string.sign_up_alert_please_insert_mobile_number)) {
                requestAuthCodeSms()
            }
        }
        findViewById<AppCompatButton>(R.id.btn_sign_up).setOnClickListener {
            // Checks run in order: id, password, dial code, number, SMS code. Only the first empty
            // one gets an alert and focus.
            if (checkEmptyEditText(R.id.et_sign_up_id to R.string.sign_alert_please_insert_id,
                            R.id.et_sign_up_pw to R.string.sign_alert_please_insert_pw,
                            R.id.et_sign_up_mobile_dial to R.string.sign_up_alert_please_insert_mobile_dial,
                            R.id.et_sign_up_mobile_number to R.string.sign_up_alert_please_insert_mobile_number,
                            R.id.et_sign_up_sms_code to R.string.sign_up_alert_please_insert_sms_code)) {
                // strAuthCode stays empty until an SMS reply succeeds, so a typed SMS code is not
                // enough without a prior request.
                if (TextUtils.isEmpty(strAuthCode)) {
                    CommFunc.AppControl.showSimpleAlert(m_Context, resources.getString(R.string.sign_up_alert_please_request_sms))
                } else {
                    requestSignUp()
                }
            }
        }
        findViewById<TextView>(R.id.tv_sign_up_go_sign_in).setOnClickListener {
            startActivity(Intent(m_Context, SignInActivity::class.java))
            // The screen finishes itself so that switching to sign-in does not stack screens.
            finish()
        }
    }

    /**
     * Reads the field's current text each time it is called, so both requests send what is typed
     * at the moment of the click.
     */
    private fun text(editTextId: Int) = findViewById<EditText>(editTextId).text.toString()

    private fun requestAuthCodeSms() {
        CustomVolley(m_Context, AppScheme.AuthCodeSms.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val result = Gson().fromJson(response, AuthCodeSmsGson::class.java)
                // All three conditions must hold before data is used. data is null on a failed
                // reply, and the smart cast below relies on this check.
                if (result.isResult && result.code == AppScheme.AuthCodeSms.ResultValue.S001 && result.data != null) {
                    // A later successful request overwrites the stored code, so sign-up sends the
                    // newest one. A failed request leaves the earlier code in place.
                    strAuthCode = result.data.authcode
                    CommFunc.AppControl.showSimpleAlert(m_Context, resources.getString(R.string.sign_up_alert_sms_sent))
                } else {
                    // The server's msg is shown as is. When isResult is false this is the only
                    // feedback.
                    CommFunc.AppControl.showSimpleAlert(m_Context, result.msg)
                }
            }

            override fun error(volleyError: VolleyError) {
            }
        })
            .addParam(AppScheme.AuthCodeSms.Param.MOBILE_COUNTRY_DIAL, text(R.id.et_sign_up_mobile_dial))
            .addParam(AppScheme.AuthCodeSms.Param.MOBILE_NUMBER, text(R.id.et_sign_up_mobile_number))
            .addParam(AppScheme.AuthCodeSms.Param.USAGE_KIND, AppScheme.AuthCodeSms.DefaultValue.SIGNUP)
            .callRequest()
    }

    private fun requestSignUp() {
        CustomVolley(m_Context, AppScheme.RequestSignUp.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                // This is the same reply handling as sign-in, but with sign-up's own success code.
                onSignReply(response, AppScheme.RequestSignUp.ResultValue.S001)
            }

            override fun error(volleyError: VolleyError) {
            }
        })
            .addParam(AppScheme.RequestSignUp.Param.ID, text(R.id.et_sign_up_id))
            .addParam(AppScheme.RequestSignUp.Param.PW, text(R.id.et_sign_up_pw))
            .addParam(AppScheme.RequestSignUp.Param.MOBILE_COUNTRY_DIAL, text(R.id.et_sign_up_mobile_dial))
            .addParam(AppScheme.RequestSignUp.Param.MOBILE_NUMBER, text(R.id.et_sign_up_mobile_number))
            .addParam(AppScheme.RequestSignUp.Param.SMS_AUTHCODE, text(R.id.et_sign_up_sms_code))
            .addParam(AppScheme.RequestSignUp.Param.AUTHCODE, strAuthCode)
            .addParam(AppScheme.RequestSignUp.Param.USAGE_KIND, AppScheme.RequestSignUp.DefaultValue.SIGNUP)
            .callRequest()
    }
}
