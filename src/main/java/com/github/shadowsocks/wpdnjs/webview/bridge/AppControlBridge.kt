/*
 * Lets JavaScript in a WebView page call into the app with JSON strings. Through these calls a
 * page can close the app's task stack, open a URL, check whether a package is installed, save and
 * read strings in a private SharedPreferences file, and start SMS or text-share intents. Results
 * go back to the page by replacing the "[:value:]" marker in a caller-supplied return_load_url and
 * loading that URL in the linked WebView. getInstance must run before any bridge method, because
 * every method reads the activity and WebView it stores in the companion. Each call also
 * overwrites the one shared json field.
 */
package com.github.shadowsocks.wpdnjs.webview.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.comm.CommFunc

import org.json.JSONException
import org.json.JSONObject

class AppControlBridge {
    companion object {
        private var instance : AppControlBridge? = null
        private var json: JSONObject? = null
        var m_objLinkedActivity: Activity by WeakLink()
        var m_objLinkedWebview: WebView by WeakLink()
        private const val DEF_KEY_PREFERENCE_KEY_WEB_VIEW_PREFERENCE = "web_view_preference"
        private const val REPLACE_TEXT_VALUE = "[:value:]"

        /**
         * Each call replaces the linked activity and WebView, so the one shared instance acts on
         * the pair passed most recently, even for a caller holding an earlier reference.
         */
        fun getInstance(activity: Activity, webView: WebView): AppControlBridge{
            m_objLinkedActivity = activity
            m_objLinkedWebview = webView

            instance = instance ?: AppControlBridge()
            return instance!!
        }

        private fun insertPreference(strKey: String, strValue: String){
            m_objLinkedActivity.getSharedPreferences(DEF_KEY_PREFERENCE_KEY_WEB_VIEW_PREFERENCE, Context.MODE_PRIVATE).edit().putString(strKey, strValue).apply()
        }

        fun selectPreference(strKey: String): String{
            // A key that was never stored returns the "" default, so the `!!` does not throw for
            // missing keys.
            return m_objLinkedActivity.getSharedPreferences(DEF_KEY_PREFERENCE_KEY_WEB_VIEW_PREFERENCE, Context.MODE_PRIVATE).getString(strKey, "")!!
        }
    }

    //region Function
        //region 앱 종료
    @JavascriptInterface
    fun finishApp(){
        m_objLinkedActivity.finishAffinity()
    }
        //endregion

        //region url 이동
    @JavascriptInterface
    fun callBrowser(strJson: String){
        try {
            // A missing "url" key throws JSONException, which is only printed, and no URL is
            // opened.
            json = JSONObject(strJson)
            val strUrl = json!!.getString("url")

            // The URL is opened in a block posted to the WebView's UI thread, not on the calling
            // thread.
            m_objLinkedWebview.post{
                CommFunc.AppControl.callHttpUrl(m_objLinkedActivity, strUrl)
            }
        }catch (jsonE: JSONException){
            jsonE.printStackTrace()
        }
    }
        //endregion

        //region 앱 설치 여부 확인
    @JavascriptInterface
    fun findApp(strJson: String){
        try {
            json = JSONObject(strJson)
            val strPackageName = json!!.getString("package_name")
            val strReturnUrl = json!!.getString("return_load_url")
            // The negation makes bResult true when chkNotInstApp returns false. For example, a
            // return_load_url of "javascript:onFind([:value:])" becomes "javascript:onFind(true)".
            val bResult = !CommFunc.Util.chkNotInstApp(m_objLinkedActivity, strPackageName)
            // Every occurrence of the marker is replaced. A URL without the marker loads
            // unchanged.
            val strReplaceReturnUrl = strReturnUrl.replace(REPLACE_TEXT_VALUE, bResult.toString())

            m_objLinkedWebview.post {
                m_objLinkedWebview.loadUrl(strReplaceReturnUrl)
            }
        }catch (jsonE: JSONException){
            jsonE.printStackTrace()
        }
    }
        //endregion

        //region Preference 값 저장
    @JavascriptInterface
    fun appInsertPreference(strJson: String){
        try {
            json = JSONObject(strJson)
            val strKey = json!!.getString("key")
            val strValue = json!!.getString("value")

            // The value is written with apply(), so the write is asynchronous, and nothing is
            // reported back to the page.
            AppControlBridge.insertPreference(strKey, strValue)
        }catch (jsonE: JSONException){
            jsonE.printStackTrace()
        }
    }
        //endregion

        //region Preference 값 조회
    @JavascriptInterface
    fun appSelectPreference(strJson: String){
        try {
            json = JSONObject(strJson)
            val strKey = json!!.getString("key")
            // A key that was never stored gives "", so the marker is replaced by an empty string.
            val strValue = AppControlBridge.selectPreference(strKey)
            // This key is read after the preference lookup, so a missing return_load_url throws at
            // this point and nothing is loaded.
            val strReturnUrl = json!!.getString("return_load_url")
            val strReplaceReturnUrl = strReturnUrl.replace(REPLACE_TEXT_VALUE, strValue)

            m_objLinkedWebview.post {
                m_objLinkedWebview.loadUrl(strReplaceReturnUrl)
            }
        }catch (jsonE: JSONException){
            jsonE.printStackTrace()
        }
    }
        //endregion

        //region SMS 발송
    @JavascriptInterface
    fun sendSms(strJson: String){
        try {
            // Unlike most methods here, this catches any Exception. A missing "msg" and a failed
            // startActivity both end in the alert.
            json = JSONObject(strJson)
            val intent: Intent = Intent(Intent.ACTION_VIEW)
            val msg = json!!.getString("msg")
            intent.putExtra("sms_body", msg)
            intent.type = "vnd.android-dir/mms-sms"
            m_objLinkedActivity.startActivity(intent)
        } catch (e:Exception){
            e.printStackTrace()

            // Bridge calls come on a background thread; the alert is shown on the UI thread.
            m_objLinkedWebview.post {
                CommFunc.AppControl.showSimpleAlert(m_objLinkedActivity, m_objLinkedActivity.resources.getString(R.string.web_view_bridge_alert_msg))
            }
        }
    }
        //endregion

        //region 메시지 전달
    @JavascriptInterface
    fun sendMsg(strJson: String){
        try {
            json = JSONObject(strJson)
            val msg = json!!.getString("msg")
            // optString returns "" when the key is absent, so the package check below leaves the
            // intent unrestricted.
            val targetPackageName = json!!.optString("targetPackageName")
            val intent: Intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, msg)
            if(!TextUtils.isEmpty(targetPackageName)) {
                intent.setPackage(targetPackageName) //packageName을 설정하면 해당 step에서 팝업창 안띄우고 해당 앱이 바로 연결됩니다.
            }
            // The activity is started directly from the bridge call, not posted. Any failure,
            // including no app for the given package, is only printed.
            m_objLinkedActivity.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
        //endregion
    //endregion
}
