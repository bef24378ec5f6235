package com.github.shadowsocks.wpdnjs.activity.sign

import android.content.Intent
import android.text.TextUtils
import android.widget.EditText
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.sign.gson.login.SignGson
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.google.gson.Gson

/**
 * Sign-in and sign-up share these: the first empty field gets an alert and focus (false is
 * returned), and a successful reply stores the login and opens the main screen.
 */
internal fun BaseNativeActivity.checkEmptyEditText(vararg fields: Pair<Int, Int>): Boolean {
    for ((editTextId, alertMsgId) in fields) {
        val editText = findViewById<EditText>(editTextId)
        if (TextUtils.isEmpty(editText.text.toString())) {
            CommFunc.AppControl.showSimpleAlert(m_Context, resources.getString(alertMsgId))
            setFocusByEditText(editText)
            return false
        }
    }
    return true
}

/** On successCode the login is stored and the main screen opens; otherwise the server's msg shows. */
internal fun BaseNativeActivity.onSignReply(response: String, successCode: String) {
    val result = Gson().fromJson(response, SignGson::class.java)
    if (result.isResult && result.code == successCode && result.data != null) {
        AppPreference.setLoginIdx(m_Context, result.data.loginIdx)
        AppPreference.setSessionToken(m_Context, result.data.sessionToken)
        AppPreference.setIsFirstStart(m_Context, false)
        startActivity(Intent(m_Context, MainActivity::class.java))
        finish()
    } else {
        CommFunc.AppControl.showSimpleAlert(m_Context, result.msg)
    }
}
