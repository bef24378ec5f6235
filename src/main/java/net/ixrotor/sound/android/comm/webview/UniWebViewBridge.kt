/*
 * Exposes native actions to JavaScript running in a WebView: each method annotated
 * @JavascriptInterface is callable from the page and hands its JSON string, unchanged, to
 * MsgBridge, AppControlBridge or NavigatorBridge. Every call first passes this object's activity
 * and web view to that bridge's getInstance, so the shared bridge works against the page that made
 * the call.
 */
package net.ixrotor.sound.android.comm.webview

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.github.shadowsocks.wpdnjs.webview.bridge.AppControlBridge
import com.github.shadowsocks.wpdnjs.webview.bridge.MsgBridge
import com.github.shadowsocks.wpdnjs.webview.bridge.NavigatorBridge

import org.json.JSONException

class UniWebViewBridge (activity: Activity, commWebView: WebView) {
    /**
     * These are public and mutable; assigning another activity or web view changes what every
     * later forwarded call passes to getInstance.
     */
    var m_objLinkedActivity = activity
    var m_objLinkedWebview = commWebView

    /**
     * Only methods carrying this annotation are reachable from page script; a method without it
     * stays hidden from JavaScript.
     */
    @JavascriptInterface
    fun showToast(strJson: String) {
        MsgBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).showToast(strJson)
    }

    @JavascriptInterface
    fun show1BtnAlertDialog(strJson: String) {
        MsgBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).show1BtnAlertDialog(strJson)
    }

    @JavascriptInterface
    fun show2BtnAlertDialog(strJson: String) {
        MsgBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).show2BtnAlertDialog(strJson)
    }

    @JavascriptInterface
    fun finishApp() {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).finishApp()
    }

    @JavascriptInterface
    fun callBrowser(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).callBrowser(strJson)
    }

    @JavascriptInterface
    fun findApp(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).findApp(strJson)
    }

    @JavascriptInterface
    fun appInsertPreference(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).appInsertPreference(strJson)
    }

    @JavascriptInterface
    fun appSelectPreference(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).appSelectPreference(strJson)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun sendMsg(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).sendMsg(strJson)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun sendSms(strJson: String) {
        AppControlBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).sendSms(strJson)
    }

    /**
     * NavigatorBridge posts its WebView work to the UI thread, because these interface methods run
     * on a thread other than the UI thread.
     */
    @JavascriptInterface
    fun finishPage() {
        NavigatorBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).finishPage()
    }

    @JavascriptInterface
    fun refreshPage() {
        NavigatorBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).refreshPage()
    }

    @JavascriptInterface
    fun moveToNextTitlePage(strJson: String) {
        NavigatorBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).moveToNextTitlePage(strJson)
    }

    @JavascriptInterface
    fun moveToNextNonTitlePage(strJson: String) {
        NavigatorBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).moveToNextNonTitlePage(strJson)
    }

    @JavascriptInterface
    fun moveToPage(strJson: String) {
        // Unlike the two moveToNext methods, which open a new activity, this keeps the current
        // activity and loads the URL in the same web view.
        NavigatorBridge.getInstance(m_objLinkedActivity, m_objLinkedWebview).moveToPage(strJson)
    }
}
