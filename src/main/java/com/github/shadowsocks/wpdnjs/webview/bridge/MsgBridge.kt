/*
 * Lets JavaScript in a WebView page show a toast and one- or two-button alert dialogs, each
 * described by a JSON string. Pressing a button answers the page by loading a script string from
 * that JSON into the linked WebView. getInstance stores the activity and WebView in the companion
 * and must be called before the bridge methods. It returns one shared instance. Dialogs are built
 * in blocks posted to the WebView's UI thread, while the toast call runs on whichever thread
 * invoked the bridge.
 */
package com.github.shadowsocks.wpdnjs.webview.bridge

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.github.shadowsocks.wpdnjs.comm.CommFunc

import org.json.JSONException
import org.json.JSONObject

class MsgBridge {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: MsgBridge? = null
        /**
         * Every method assigns this before reading it, so it is never read uninitialized. It is
         * shared by all calls.
         */
        private lateinit var jsonObject: JSONObject
        var m_objLinkedActivity: Activity by WeakLink()
        var m_objLinkedWebview: WebView by WeakLink()
        /**
         * Each call relinks the activity and WebView, so all later bridge calls and button clicks
         * use the most recent pair.
         */
        fun getInstance(activity: Activity, webView: WebView): MsgBridge {
            m_objLinkedActivity = activity
            m_objLinkedWebview = webView
            if (instance == null) {
                instance =
                    MsgBridge()
            }

            return instance!!
        }
    }

    //region Function
        //region Toast
    @JavascriptInterface
    fun showToast(strJson: String){
        try {
            jsonObject = JSONObject(strJson)
            val strText = jsonObject.getString("text")
            // getInt also accepts a numeric string such as "1". Non-numeric values throw
            // JSONException, and no toast is shown.
            val nLength = jsonObject.getInt("length")

            // This call is not posted to the UI thread, unlike the dialog methods below.
            CommFunc.AppControl.amToast(m_objLinkedActivity, strText, nLength)
        }catch (jsonE: JSONException){
            jsonE.printStackTrace()
        }
    }
        //endregion

        //region 1버튼 Alert Dialog
    @JavascriptInterface
    fun show1BtnAlertDialog(strJson: String){
        // Parsing happens inside the posted block, so a JSONException is caught and printed on the
        // UI thread, and no dialog appears.
        m_objLinkedWebview.post {
            try {
                jsonObject = JSONObject(strJson)
                val strTitle = jsonObject.getString("title")
                val str01BtnTitle = jsonObject.getString("01_btn_title")
                val str01BtnScript = jsonObject.getString("01_btn_script")

                // The WebView is read from the companion at click time, so the script loads into
                // whichever WebView was linked last.
                CommFunc.AppControl.show1BtnAlert(m_objLinkedActivity, strTitle, str01BtnTitle) { _, _ ->
                    m_objLinkedWebview.loadUrl(str01BtnScript)
                }

            }catch (jsonE: JSONException){
                jsonE.printStackTrace()
            }
        }
    }
        //endregion

        //region 2버튼 Alert Dialog
    @JavascriptInterface
    fun show2BtnAlertDialog(strJson: String){
        m_objLinkedWebview.post {
            try {
                jsonObject = JSONObject(strJson)
                val strTitle = jsonObject.getString("title")
                val str01BtnTitle = jsonObject.getString("01_btn_title")
                val str02BtnTitle = jsonObject.getString("02_btn_title")
                val str01BtnScript = jsonObject.getString("01_btn_script")
                val str02BtnScript = jsonObject.getString("02_btn_script")
                val dialog1BtnListener = DialogInterface.OnClickListener { _, _ ->
                    m_objLinkedWebview.loadUrl(str01BtnScript)
                }

                // A second-button script of "_none_" makes the button load nothing. The first
                // button has no such value and always loads its script.
                val dialog2BtnListener = DialogInterface.OnClickListener { _, _ ->
                    when (str02BtnScript) {
                        "_none_" -> {

                        }

                        else -> {
                            m_objLinkedWebview.loadUrl(str02BtnScript)
                        }
                    }
                }

                // Arguments go in this order: title, then the first button's title and listener,
                // then the second button's title and listener.
                CommFunc.AppControl.show2BtnAlert(m_objLinkedActivity, strTitle, str01BtnTitle, dialog1BtnListener, str02BtnTitle, dialog2BtnListener)
            }catch (jsonE: JSONException){
                jsonE.printStackTrace()
            }
        }
    }
        //endregion
    //endregion
}
