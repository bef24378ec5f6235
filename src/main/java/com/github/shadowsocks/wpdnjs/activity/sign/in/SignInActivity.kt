/*
 * Sign-in screen. It joins the live activity list in onCreate, leaves it in onDestroy, and wires
 * its buttons in onResume when isResumeReSet returns true. The sign-in button sends the id and
 * password only after both are filled. The reply goes to onSignReply with sign-in's success code,
 * which stores the login and replaces this screen on success or shows the server's message
 * otherwise.
 */
package com.github.shadowsocks.wpdnjs.activity.sign.`in`

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.VolleyError
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.sign.checkEmptyEditText
import com.github.shadowsocks.wpdnjs.activity.sign.onSignReply
import com.github.shadowsocks.wpdnjs.activity.sign.up.SignUpActivity
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse

/**
 * Sign-in with id and password. On success the login is stored and the main screen opens.
 */
class SignInActivity : BaseNativeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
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
        findViewById<AppCompatButton>(R.id.btn_sign_in).setOnClickListener {
            // Fields are checked in order. An empty id stops at its alert, so the password is not
            // checked until an id is typed.
            if (checkEmptyEditText(R.id.et_sign_in_id to R.string.sign_alert_please_insert_id,
                            R.id.et_sign_in_pw to R.string.sign_alert_please_insert_pw)) {
                requestSignIn()
            }
        }
        findViewById<TextView>(R.id.tv_sign_in_go_sign_up).setOnClickListener {
            startActivity(Intent(m_Context, SignUpActivity::class.java))
            // The screen finishes itself, so moving between sign-in and sign-up replaces screens
            // rather than stacking them.
            finish()
        }
    }

    private fun requestSignIn() {
        // Both fields are read when the request is built, that is, at click time.
        CustomVolley(m_Context, AppScheme.RequestSignIn.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                // The reply is passed on as raw JSON text.
                onSignReply(response, AppScheme.RequestSignIn.ResultValue.S001)
            }

            override fun error(volleyError: VolleyError) {
            }
        })
            .addParam(AppScheme.RequestSignIn.Param.ID, findViewById<EditText>(R.id.et_sign_in_id).text.toString())
            .addParam(AppScheme.RequestSignIn.Param.PW, findViewById<EditText>(R.id.et_sign_in_pw).text.toString())
            .callRequest()
    }
}
