/*
 * Shows a web page under a title bar with a back button, taking the title, URL and reload flag
 * from the launching intent. onCreate inflates the layout and reads the extras. onResume registers
 * the WebView with the base class. Only when isResumeReSet() is true does it wire the back button,
 * set the title text and attach fresh WebView clients before loading the URL. Page start and
 * finish events are only logged here.
 */
package com.github.shadowsocks.wpdnjs.activity.webview

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseWebViewActivity
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.webview.UniChromeClient
import com.github.shadowsocks.wpdnjs.webview.UniWebClientInterface

class WebViewWithTitleBarActivity : BaseWebViewActivity() {
    companion object {
        const val DEF_INTENT_KEY_WEB_VIEW_URL = "web_view_url"
        const val DEF_INTENT_KEY_WEB_VIEW_ON_RESUME = "on_resume"
        /**
         * Optional; a missing or empty title falls back to the app name.
         */
        const val DEF_INTENT_KEY_ACTIVITY_TITLE = "webview_title"
    }
    
    private var strActivityTitle: String? = null
    private var strWebViewUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setContentView(R.layout.webview_with_title_activity)

        getActivityData()

        addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()

        setCurrentWebViewActivity(findViewById(R.id.wv_title_bar), this)

        // Rewiring is skipped on other resumes, so the back button, title and clients from the
        // last reset stay in place.
        if (true == isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun userOnResumeActivity() {
        super.userOnResumeActivity()

        // The extra defaults to true, so the page reloads here unless the caller passed false.
        if (true == isOnResume()) {
            findViewById<WebView>(R.id.wv_title_bar).reload()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        destroyLiveActivity(this)
    }

    private fun getActivityData() {
        strActivityTitle = intent.getStringExtra(DEF_INTENT_KEY_ACTIVITY_TITLE)
        strWebViewUrl = intent.getStringExtra(DEF_INTENT_KEY_WEB_VIEW_URL)
        
        setOnResume(intent.getBooleanExtra(DEF_INTENT_KEY_WEB_VIEW_ON_RESUME, true))
    }
    
    private fun reConnectedWidget() {
        findViewById<ImageView>(R.id.btn_webview_with_normal_title_back_arrow).setOnClickListener {
            Dlog.e("call finish")
            // Closes only this activity; onDestroy then calls destroyLiveActivity for it.
            finish()
        }

        setTitle()

        setWebView()
    }
    
    private fun setTitle() {
        // TextUtils.isEmpty is true for both null and "", so a missing extra and a blank title
        // both get app_name.
        if (true == TextUtils.isEmpty(strActivityTitle)) {
            strActivityTitle = m_Context.getString(R.string.app_name)
        }

        findViewById<TextView>(R.id.tv_webview_with_normal_title).setText(strActivityTitle)
    }

    private fun setWebView() {
        val uniWebClientInterface = UniWebClientInterface(this, findViewById<WebView>(R.id.wv_title_bar), object : UniWebClientInterface.WebViewStatus {
            override fun onPageStarted(strUrl: String) {
                Dlog.e("strUrl " + strUrl)
            }

            override fun onPageFinished(strUrl: String) {
                Dlog.e("strUrl " + strUrl)
            }
        })

        uniWebClientInterface.setM_swipeRefreshLayout(findViewById<SwipeRefreshLayout>(R.id.srf_web_view_with_title_bar))

        uniWebClientInterface.setM_progress_main_webview(findViewById<ProgressBar>(R.id.pb_web_view_with_title_bar))
        findViewById<WebView>(R.id.wv_title_bar).setWebViewClient(uniWebClientInterface)

        val uniChromeClient = UniChromeClient(this)
        findViewById<WebView>(R.id.wv_title_bar).setWebChromeClient(uniChromeClient)

        findViewById<WebView>(R.id.wv_title_bar).setOnLongClickListener(object : View.OnLongClickListener {
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            override fun onLongClick(v: View?): Boolean {
                Dlog.e("Press LongClick")
                return true
            }

        })
        findViewById<WebView>(R.id.wv_title_bar).loadUrl(strWebViewUrl)
    }
}
