/*
 * Maps a WebView's browser callbacks to native Android UI. JavaScript alerts become modal dialogs,
 * and page file inputs launch a system content picker. Each pending upload callback is kept in a
 * public field: the multi-Uri one under request code 2 and the single-Uri one under request code
 * 1. Delivering the chosen file back is left to whatever handles that activity result. The context
 * is cast to Activity each time a picker starts.
 */
package com.github.shadowsocks.wpdnjs.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class UniChromeClient : WebChromeClient {
    private val m_Context: Context

    /**
     * Assigned only by openFileChooser, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filePathCallbackNormal: ValueCallback<Uri>

    var filePathCallbackLollipop: ValueCallback<Array<Uri>>? = null

    // Shows JavaScript alerts as a native dialog
    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        AlertDialog.Builder(m_Context)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> result.confirm() })
            .setCancelable(false)
            .create()
            .show()
        // Returning true tells WebView that the dialog is handled here. The button's confirm()
        // releases the script, and setCancelable(false) makes that button the only way out.
        return true
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {

        // Cancel a pending chooser request before starting a new one
        if (this.filePathCallbackLollipop != null) {
            this.filePathCallbackLollipop!!.onReceiveValue(null)
            this.filePathCallbackLollipop = null
        }

        this.filePathCallbackLollipop = filePathCallback

        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // Only images are offered, because fileChooserParams is not consulted.
        i.type = "image/*"
        (m_Context as Activity).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_LOLLIPOP_REQ_CODE)
        // Returning true tells WebView that a chooser was started and the callback will be
        // answered later.
        return true
    }

    /**
     * The second overload overrides WebChromeClient's hidden three-argument form. Its capture
     * argument is ignored.
     */
    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        this.filePathCallbackNormal = uploadMsg

        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // acceptType is not used, so every MIME type is offered.
        i.type = "*/*"
        (m_Context as Activity).startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_NORMAL_REQ_CODE)
    }

    override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String, capture: String) {
        openFileChooser(uploadMsg, acceptType)
    }

    /**
     * The context must be an Activity, or starting a picker throws ClassCastException.
     */
    constructor(m_Context: Context) : super() {
        this.m_Context = m_Context
    }

    companion object {
        val FILECHOOSER_NORMAL_REQ_CODE = 1
        val FILECHOOSER_LOLLIPOP_REQ_CODE = 2
    }
}
