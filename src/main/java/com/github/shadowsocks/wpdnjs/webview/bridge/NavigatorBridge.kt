/*
 * Handles page navigation requested from web content: finishing or reloading the current page,
 * opening a new web view activity with or without a title bar, or loading another URL in place.
 * getInstance stores the caller's activity and web view in companion fields before returning one
 * shared instance, so each method acts on the most recently passed pair.
 */
package com.github.shadowsocks.wpdnjs.webview.bridge

import android.app.Activity
import android.content.Intent
import android.webkit.WebView

import com.github.shadowsocks.wpdnjs.BaseWebViewActivity
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithNoneTitleBarActivity
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithTitleBarActivity

import org.json.JSONException
import org.json.JSONObject

class NavigatorBridge {
    companion object {
        /**
         * Created on the first getInstance call and reused for every later one.
         */
        private var instance: NavigatorBridge? = null
        // Last activity and web view handed to getInstance; shared by the single instance
        private var m_objLinkedActivity: Activity by WeakLink()
        internal var m_objLinkedWebview: WebView by WeakLink()
        /**
         * Shared by all navigation methods, and each of them overwrites it with its own parsed
         * request.
         */
        private lateinit var jsonObject: JSONObject

        /**
         * The linked pair is reassigned even when the instance already exists, so it always
         * reflects the latest caller.
         */
        fun getInstance(activity: Activity, uniWebView: WebView): NavigatorBridge {
            m_objLinkedActivity = activity
            m_objLinkedWebview = uniWebView
            if (instance == null) {
                instance = NavigatorBridge()
            }
            return instance!!
        }
    }

    fun finishPage() {
        m_objLinkedActivity.finish()
    }

    fun refreshPage() {
        // Posting moves the reload onto the web view's UI thread, because JavaScript interface
        // calls arrive on a different thread.
        m_objLinkedWebview.post {
            m_objLinkedWebview.reload()
        }
    }

    fun moveToNextTitlePage(strJsonObject: String) {
        try {
            // getString and getBoolean throw JSONException when a key is absent, so the catch
            // skips the launch; e.g. {"title":"Help","url":"help.html"} with no on_resume starts
            // nothing.
            jsonObject = JSONObject(strJsonObject)

            val strTitle = jsonObject.getString("title")
            val strUrl = jsonObject.getString("url")
            val isOnResume = jsonObject.getBoolean("on_resume")

            val intent = Intent(m_objLinkedActivity, WebViewWithTitleBarActivity::class.java)
            intent.putExtra("webview_title", strTitle)
            intent.putExtra("web_view_url", strUrl)
            intent.putExtra("on_resume", isOnResume)
            m_objLinkedActivity.startActivity(intent)
        } catch (e : JSONException) {
            e.printStackTrace()
        }
    }

    fun moveToNextNonTitlePage(strJsonObject: String) {
        try {
            jsonObject = JSONObject(strJsonObject)

            val strUrl = jsonObject.getString("url")
            val isOnResume = jsonObject.getBoolean("on_resume")

            val intent = Intent(m_objLinkedActivity, WebViewWithNoneTitleBarActivity::class.java)
            intent.putExtra("web_view_url", strUrl)
            intent.putExtra("on_resume", isOnResume)
            m_objLinkedActivity.startActivity(intent)
        } catch (e : JSONException) {
            e.printStackTrace()
        }
    }

    fun moveToPage(strJsonObject: String) {
        try {
            jsonObject = JSONObject(strJsonObject)

            val strUrl = jsonObject.getString("url")
            val isOnResume = jsonObject.getBoolean("on_resume")

            (m_objLinkedActivity as BaseWebViewActivity).setOnResume(isOnResume)
            m_objLinkedWebview.post {
                m_objLinkedWebview.loadUrl(strUrl)
            }
        } catch (e : JSONException) {
            e.printStackTrace()
        }
    }
}
