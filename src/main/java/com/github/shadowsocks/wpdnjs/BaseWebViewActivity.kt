/*
 * Serves as the base for WebView screens: it holds the current WebView and a resume flag that
 * subclasses set and read themselves, and setCurrentWebViewActivity must run before currentWebView
 * is read.
 */
package com.github.shadowsocks.wpdnjs

import android.webkit.WebView

/**
 *  @ BaseWebViewActivity
 *  - WebView 를 사용하는 엑티비티 생성자용 베이스 엑티비티
 */
open class BaseWebViewActivity : BaseActivity() {

    protected lateinit var currentWebView : WebView

    private var isOnResume: Boolean = false

    open fun isOnResume() : Boolean {
        return isOnResume
    }

    open fun setOnResume(onResume: Boolean) {
        this.isOnResume = onResume
    }


    fun setCurrentWebViewActivity(currentWebView: WebView, currentActivity: BaseActivity){
        this.currentWebView = currentWebView
        this.setCurrentActivity(currentActivity)
    }

}
