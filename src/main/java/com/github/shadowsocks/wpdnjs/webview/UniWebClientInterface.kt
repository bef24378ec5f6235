/*
 * Sets up a WebView for this app's web pages and steers where its links go. The constructor turns
 * on JavaScript, DOM storage and pop-up windows, picks a default zoom from screen density,
 * registers a JavaScript bridge, and builds a user agent with the app's common params appended.
 * http and https links stay in the view, and each gets the app or the plain user agent depending
 * on its host; sms, tel, mailto, market and other schemes go to outside apps by intent. Page start
 * and finish go to the WebViewStatus callback, and drive the progress bar and pull-to-refresh if
 * their setters have been called.
 */
package com.github.shadowsocks.wpdnjs.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.DisplayMetrics
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.http.Core_AppScheme

import net.ixrotor.sound.android.comm.webview.UniWebViewBridge

class UniWebClientInterface(
        private var activity: Activity,
        private var objLinkedWebview: WebView,
        private val m_WebViewStatus: WebViewStatus):

        WebViewClient() {

    /**
     * Same settings object as objLinkedWebview.settings, so a user agent set here applies to the
     * next load in that view.
     */
    internal var webSettings: WebSettings
    // The user agent with the common params (uid, device id, session token) goes only to the API
    // server's own pages; every other site gets the web view's plain one.
    private val strBaseUserAgent: String
    private val strAppUserAgent: String

    /**
     * Both views are optional and stay null until their setters run; the page callbacks skip
     * whichever is unset.
     */
    private var m_progress_main_webview : ProgressBar? = null
    private var m_swipeRefreshLayout : SwipeRefreshLayout? = null


    init {

        // Pop-up windows and JavaScript-opened windows are both enabled, so target=_blank and
        // window.open requests reach the WebChromeClient rather than being dropped.
        webSettings = objLinkedWebview.settings
        webSettings.setSupportZoom(false)
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT

        // Screens at DENSITY_MEDIUM (160 dpi) or lower get CLOSE; every higher density falls
        // through to MEDIUM. For example, 240 dpi gives MEDIUM.
        if (getIntDensityDpi(activity) <= DisplayMetrics.DENSITY_MEDIUM) {
            objLinkedWebview.settings.defaultZoom = WebSettings.ZoomDensity.CLOSE
        }
        else if (getIntDensityDpi(activity) <= DisplayMetrics.DENSITY_HIGH) {
            objLinkedWebview.settings.defaultZoom = WebSettings.ZoomDensity.MEDIUM
        }
        else if (getIntDensityDpi(activity) <= DisplayMetrics.DENSITY_XHIGH) {
            objLinkedWebview.settings.defaultZoom = WebSettings.ZoomDensity.MEDIUM
        }
        else {
            objLinkedWebview.settings.defaultZoom = WebSettings.ZoomDensity.MEDIUM
        }



        // JavaScript in pages loaded in this view reaches UniWebViewBridge under the name onevpn.
        objLinkedWebview.addJavascriptInterface(UniWebViewBridge(activity, objLinkedWebview), "onevpn")

        var paramValueArrayList : ArrayList<ParamValue> = ArrayList<ParamValue>()
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.SERVICE, DeviceInfo.SERVICE_NAME))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.OS_KIND, DeviceInfo.OS))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.OS_VER, DeviceInfo.OS_VERSION))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.DEVICE_ID, DeviceInfo.DEVICE_ID))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.DEVICE_NAME, DeviceInfo.DEVICE_NAME))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.APP_PACKAGE, DeviceInfo.APP_PACKAGE))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.APP_VERSION, DeviceInfo.APP_VERSION))
        // The !! calls throw NullPointerException while the client is being built if any of these
        // stored preferences is null.
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.UID, AppPreference.getUid(activity)!!))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.SELECT_LANG, AppPreference.getSelectDeviceLang(activity)!!))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.PROT_VER, Core_AppScheme.CommResultValue.PROT_VER))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.LOGIN_IDX, AppPreference.getLoginIdx(activity)!!))
        paramValueArrayList.add(ParamValue(AppScheme.CommParam.SESSION_TOKEN, AppPreference.getSessionToken(activity)!!))

        // Read before the params are appended, so this is the WebView's default agent.
        strBaseUserAgent = webSettings.userAgentString
        val strUserAgent : String = webSettings.userAgentString + setUserAgent(paramValueArrayList)
        strAppUserAgent = strUserAgent
        // Until the first http(s) link passes through setUserAgentFor, every load uses the app
        // agent, whatever its host.
        webSettings.userAgentString = strUserAgent


    }



    fun setM_progress_main_webview(m_progress_main_webview: ProgressBar) {
        this.m_progress_main_webview = m_progress_main_webview
    }

    fun setM_swipeRefreshLayout(m_swipeRefreshLayout: SwipeRefreshLayout) {
        this.m_swipeRefreshLayout = m_swipeRefreshLayout

        // Pull-to-refresh reloads the current page; onPageFinished turns the spinner off again.
        m_swipeRefreshLayout.setOnRefreshListener( object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                objLinkedWebview.reload()
            }
        })
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

        Dlog.e("shouldOverrideUrlLoading : " + url)

        // Web links are loaded into the same view, after choosing the user agent for their host.
        if (url.startsWith("http://") || url.startsWith("https://")) {
           setUserAgentFor(url)
           view.loadUrl(url)

            return false
        }

        var isSuccess = false
        // Fallback intent for any scheme not matched below; the browser application-id extra lets
        // a receiving browser reuse its window for this app.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("com.android.browser.application_id", activity.packageName);

        if (url.startsWith("sms:")) {
            val i2 = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            try {
                activity.startActivity(i2)
            } catch (ignored: ActivityNotFoundException) {
            }

            // Returns true even when no app handled the link, so the WebView never tries to load
            // an sms: URL itself.
            return true
        } else if (url.startsWith("tel:")) {
            // ACTION_CALL dials without asking, and it throws SecurityException without the call
            // permission, so this branch catches every Exception.
            val i2 = Intent(Intent.ACTION_CALL, Uri.parse(url))
            try {
                activity.startActivity(i2)
            } catch (ignored: Exception) {
            }

            return true
        }
        else if(url.startsWith("mailto:")){
            val i2 = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            try {
                activity.startActivity(i2)
            } catch (ignored: ActivityNotFoundException) {
            }

            return true
        }
        else {
            val uri = Uri.parse(url)
            if (uri.scheme == "market") {
                try {
                    // 마켓 이동 !
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    activity.startActivity(i)
                    // After a successful hand-off to the store app, this activity closes.
                    activity.finish()

                    return true
                }
                catch (ex : ActivityNotFoundException) {

                    // 마켓 앱을 열 수 없으면 웹 스토어 페이지를 연다.
                    view.loadUrl("http://play.google.com/store/apps/" + uri.host + "?" + uri.query)

                    return true
                }
            }

            try {
                activity.startActivity(intent)
                isSuccess = true
            } catch (ex: ActivityNotFoundException) {
            }

            // True only when some app accepted the intent; false leaves the URL to the WebView.
            return isSuccess
        }
    }

    private fun setUserAgentFor(url: String) {
        val apiUri = Uri.parse(AppPreference.getApiBaseUrl(activity))
        val linkUri = Uri.parse(url)
        // Matches on scheme and authority, which includes the port, so the same host on another
        // port, or over http instead of https, gets the plain agent.
        val isApiServer = linkUri.scheme == apiUri.scheme && linkUri.authority == apiUri.authority
        webSettings.userAgentString = if (isApiServer) strAppUserAgent else strBaseUserAgent
    }

    /**
     * Holds one key/value pair for setUserAgent; it is an inner class, so each instance keeps a
     * reference to this client.
     */
    inner class ParamValue {
        var strParam:String
        var strValue:String

        constructor(strParam:String, strValue:String) {
            this.strParam = strParam
            this.strValue = strValue;
        }
    }

    /**
     * Produces " /<app_name>/ " followed by key=value& for each pair in list order, with a
     * trailing &. Two pairs k1=a and k2=b give " /App/ k1=a&k2=b&". Values are not escaped.
     */
    private fun setUserAgent(arrayListParamValue : ArrayList<ParamValue>): String {
        var strCustomUserAgent : String

        var strParam:String? = null
        var strValues:String? = null
        var strMakeLine:String? = null

        strCustomUserAgent = " " + "/" + activity.getString(R.string.app_name) + "/" + " "

        for (objParamValue in arrayListParamValue) {
            strParam = objParamValue.strParam
            strValues = objParamValue.strValue
            strMakeLine = strParam + "=" + strValues + "&"
            strCustomUserAgent += strMakeLine
        }

        return strCustomUserAgent
    }




    // --------------------------------------------------------------------------------------------------------------------------
    // 화면 단말 밀도(DPI) 구하기
    // --------------------------------------------------------------------------------------------------------------------------
    fun getIntDensityDpi(context: Context): Int {
        // Reads from the application context, so the value is the device's display density, not
        // any per-activity override.
        val metrix = context.applicationContext.resources.displayMetrics
        return metrix.densityDpi
    }




    // --------------------------------------------------------------------------------------------------------------------------
    //                                 현재 화면 변화 상태를 상위객체에 전달하는 인터페이스 구현.
    // --------------------------------------------------------------------------------------------------------------------------
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)

        // Shows the progress bar before the status callback runs; the callback is only told when
        // WebView supplied a URL.
        if(m_progress_main_webview != null) {
            m_progress_main_webview!!.visibility = View.VISIBLE
        }

        if (null != url) {
            m_WebViewStatus.onPageStarted(url)
        }
    }

    /**
     * Hides progress and stops the refresh spinner first, then notifies the status listener, then
     * calls the default handler.
     */
    override fun onPageFinished(view: WebView, url: String) {
        if(m_progress_main_webview != null) {
            m_progress_main_webview!!.visibility = View.GONE
        }

        if(m_swipeRefreshLayout != null) {
            m_swipeRefreshLayout!!.isRefreshing = false
        }

        m_WebViewStatus.onPageFinished(url)

        super.onPageFinished(view, url)
    }

    /**
     * Implemented by the owner of this client to hear about page starts and finishes; both methods
     * receive the page URL.
     */
    interface WebViewStatus {
        abstract fun onPageFinished (strUrl : String)
        abstract fun onPageStarted (strUrl : String)

    }
}
