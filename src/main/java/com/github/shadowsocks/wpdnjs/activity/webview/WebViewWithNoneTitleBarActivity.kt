/*
 * Shows a web page without a title bar, taking the URL and a reload flag from the launching
 * intent. onCreate reads the extras and inflates the layout. Each onResume registers the WebView
 * with the base class; only when isResumeReSet() is true does it attach fresh clients and load the
 * URL. Pull-to-refresh and userOnResumeActivity both reload the page.
 */
package com.github.shadowsocks.wpdnjs.activity.webview

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseWebViewActivity
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.webview.UniChromeClient
import com.github.shadowsocks.wpdnjs.webview.UniWebClientInterface

class WebViewWithNoneTitleBarActivity : BaseWebViewActivity() {
    companion object {
        /**
         * Intent extra keys; callers must use these exact strings, which match the titled
         * variant's keys.
         */
        const val DEF_INTENT_KEY_WEB_VIEW_URL = "web_view_url"
        const val DEF_INTENT_KEY_WEB_VIEW_ON_RESUME = "on_resume"
    }
    
    /**
     * Null until getActivityData runs, and stays null if the intent has no URL extra.
     */
    private var strWebViewUrl : String? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reading extras does not depend on the layout, so this can run before setContentView.
        getActivityData()

        setContentView(R.layout.webview_with_none_title_activity)

        addLiveActivity(this)
    }

    override fun onResume() {
        super.onResume()

        setCurrentWebViewActivity(findViewById(R.id.wv_non_title_bar), this)

        // Clients are attached and the URL loaded only when the base class reports a reset; on
        // other resumes the existing clients and page are left as they are.
        if (true == isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun userOnResumeActivity() {
        super.userOnResumeActivity()

        // Enabled unless the caller passed false, because the extra defaults to true.
        if (true == isOnResume()) {
            findViewById<WebView>(R.id.wv_non_title_bar).reload()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        destroyLiveActivity(this)
    }

    private fun getActivityData() {
        strWebViewUrl = intent.getStringExtra(DEF_INTENT_KEY_WEB_VIEW_URL)
        setOnResume(intent.getBooleanExtra(DEF_INTENT_KEY_WEB_VIEW_ON_RESUME, true))
    }
    
    private fun reConnectedWidget() {
        setWebView()
    }

    private fun setWebView() {
        val uniWebClientInterface = UniWebClientInterface(this, findViewById<WebView>(R.id.wv_non_title_bar), object : UniWebClientInterface.WebViewStatus {
            override fun onPageStarted(strUrl: String) {

            }

            // Stops the pull-to-refresh spinner when any page load completes, including loads
            // started by onRefresh below.
            override fun onPageFinished(strUrl: String) {
                findViewById<SwipeRefreshLayout>(R.id.srf_web_view_with_none_title_bar).isRefreshing = false
            }
        })

        uniWebClientInterface.setM_swipeRefreshLayout(findViewById<SwipeRefreshLayout>(R.id.srf_web_view_with_none_title_bar))

        findViewById<SwipeRefreshLayout>(R.id.srf_web_view_with_none_title_bar).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                findViewById<WebView>(R.id.wv_non_title_bar).reload()
            }
        })

        uniWebClientInterface.setM_progress_main_webview(findViewById<ProgressBar>(R.id.pb_web_view_with_none_title_bar))
        findViewById<WebView>(R.id.wv_non_title_bar).setWebViewClient(uniWebClientInterface)

        val uniChromeClient = UniChromeClient(this)
        findViewById<WebView>(R.id.wv_non_title_bar).setWebChromeClient(uniChromeClient)

        findViewById<WebView>(R.id.wv_non_title_bar).setOnLongClickListener(object : View.OnLongClickListener {
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            override fun onLongClick(v: View?): Boolean {
                Dlog.e("Press LongClick")
                return true
            }

        })
        findViewById<WebView>(R.id.wv_non_title_bar).loadUrl(strWebViewUrl)
    }
}
