/*
 * Checks the app's web screens: the loaded page and user agent, how the WebViewClient routes each
 * link scheme, the JavaScript bridge, the WebChromeClient, and that a closed page can be
 * garbage-collected. page opens the title-bar screen on the server's help page and returns the
 * activity together with its WebView. Links and bridge calls are fed in directly, and the outcome
 * is read from the view's last loaded URL, started intents or the latest dialog.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithNoneTitleBarActivity
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithTitleBarActivity
import net.ixrotor.sound.android.comm.webview.UniWebViewBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class WebTest {
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * The title and URL extras use the same keys as the ones the drawer sends.
     */
    private fun page(): Pair<WebViewWithTitleBarActivity, WebView> {
        val intent = Intent(app, WebViewWithTitleBarActivity::class.java).putExtra("webview_title", "도움말").putExtra("web_view_url", server.baseUrl + "/go?menu=3")
        val activity = Robolectric.buildActivity(WebViewWithTitleBarActivity::class.java, intent).setup().get()
        return activity to activity.findViewById(R.id.wv_title_bar)
    }

    @Test
    fun pageLoadsWithCommonParamsInUserAgentAndUrlRules() {
        val (activity, web) = page()
        assertEquals("도움말", activity.findViewById<TextView>(R.id.tv_webview_with_normal_title).text.toString())
        assertEquals(server.baseUrl + "/go?menu=3", shadowOf(web).lastLoadedUrl)
        val agent = web.settings.userAgentString
        // Common parameters are appended to the user agent. device_id is the Android id that
        // freshProcess stored, and the message shows the full agent if the check fails.
        assertTrue(agent, agent.contains(" /One VPN/ service=vpn&os_kind=AOS&os_ver=35&device_id=robolectric-device-1&"))
        val client = shadowOf(web).webViewClient

        // For ordinary web links the client loads the page into the same view itself and returns
        // false.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/a"))
        assertEquals("https://example.com/a", shadowOf(web).lastLoadedUrl)
        // other sites get the plain user agent; the API server's pages get the common params again
        assertFalse(web.settings.userAgentString.contains("device_id="))
        // Going back to a page on the API server restores exactly the user agent seen at first
        // load.
        client.shouldOverrideUrlLoading(web, server.baseUrl + "/go?menu=1")
        assertEquals(agent, web.settings.userAgentString)
        // The sms, tel, mailto, custom-scheme and market links are each handed to another
        // activity, and true is returned so the WebView does not load them.
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:010"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:010"))
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        assertEquals("mailto:a@example.com", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "onevpn://app?action=x"))
        assertEquals("onevpn://app?action=x", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=org.example"))
        assertEquals("market://details?id=org.example", shadowOf(activity).nextStartedActivity.dataString)
        // After this sequence of links the page activity is finishing.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksWithoutAnAppToOpenThemKeepThePage() {
        val (_, web) = page()
        // With strict resolution on, none of these intents resolve. The client still returns true,
        // so the page is not replaced.
        shadowOf(app).checkActivities(true)
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, "sms:010"))
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@example.com"))
        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=org.example"))
        // When no app can open a market link, its store page is loaded over HTTP in the view
        // instead.
        assertEquals("http://play.google.com/store/apps/details?id=org.example", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun bridgeMethodsDoWhatThePageAsks() {
        val (activity, web) = page()
        // The bridge is built directly on the page's activity and view, and its methods are called
        // as a page script would call them.
        val bridge = UniWebViewBridge(activity, web)
        bridge.showToast("""{"text":"안녕","length":0}""")
        assertEquals("안녕", ShadowToast.getTextOfLatestToast())
        // The alert shows the title as its message. Each button script is loaded into the view
        // when clicked, and "_none_" marks a button that loads nothing.
        bridge.show2BtnAlertDialog("""{"title":"질문","01_btn_title":"예","02_btn_title":"아니요","01_btn_script":"javascript:yes()","02_btn_script":"_none_"}""")
        idle()
        assertEquals("질문", latestDialogMessage())
        clickDialog(POSITIVE)
        assertEquals("javascript:yes()", shadowOf(web).lastLoadedUrl)
        bridge.show1BtnAlertDialog("""{"title":"알림","01_btn_title":"확인","01_btn_script":"javascript:ok()"}""")
        idle(); clickDialog(POSITIVE)
        assertEquals("javascript:ok()", shadowOf(web).lastLoadedUrl)

        bridge.appInsertPreference("""{"key":"k","value":"v1"}""")
        // The stored value replaces the [:value:] placeholder in the return URL, which is then
        // loaded.
        bridge.appSelectPreference("""{"key":"k","return_load_url":"javascript:got('[:value:]')"}""")
        idle()
        assertEquals("javascript:got('v1')", shadowOf(web).lastLoadedUrl)
        bridge.findApp("""{"package_name":"org.none","return_load_url":"javascript:found([:value:])"}""")
        idle()
        // A package that is not installed gives false in the same placeholder.
        assertEquals("javascript:found(false)", shadowOf(web).lastLoadedUrl)

        bridge.callBrowser("""{"url":"https://example.com/b"}""")
        idle()
        // The browser is started through the application context, so the intent is read from the
        // application's shadow.
        assertEquals("https://example.com/b", shadowOf(app).nextStartedActivity.dataString)
        bridge.sendMsg("""{"msg":"hi","targetPackageName":""}""")
        assertEquals("hi", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        // An empty or missing targetPackageName both lead to a plain share of the text.
        bridge.sendMsg("""{"msg":"no target"}""")
        assertEquals("no target", shadowOf(activity).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        bridge.sendSms("""{"msg":"sms body"}""")
        assertEquals("sms body", shadowOf(activity).nextStartedActivity.getStringExtra("sms_body"))
        // pages call the bridge on a background thread; malformed JSON is reported, not thrown
        var thrown: Throwable? = null
        // The calls run on a background thread, as page calls do, and any exception is caught so
        // the assertion below can report it.
        Thread { try { bridge.sendMsg("{"); bridge.sendSms("{") } catch (e: Throwable) { thrown = e } }.apply { start(); join() }
        assertEquals(null, thrown)
        idle()
        // Malformed JSON ends in an error alert for the SMS app, shown on the main thread after a
        // looper step.
        assertEquals("문자 앱을 열 수 없습니다", latestDialogMessage())
        clickDialog(POSITIVE)

        bridge.moveToNextTitlePage("""{"title":"다음","url":"https://example.com/n","on_resume":false}""")
        // on_resume is passed along as an extra of the next page.
        shadowOf(activity).nextStartedActivity.let { assertEquals("다음", it.getStringExtra("webview_title")); assertFalse(it.getBooleanExtra("on_resume", true)) }
        bridge.moveToNextNonTitlePage("""{"url":"https://example.com/m","on_resume":true}""")
        assertEquals(WebViewWithNoneTitleBarActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        bridge.moveToPage("""{"url":"https://example.com/p","on_resume":false}""")
        idle()
        // moveToPage loads the URL into the current view, and its on_resume flag is applied to
        // this activity.
        assertEquals("https://example.com/p", shadowOf(web).lastLoadedUrl)
        assertFalse(activity.isOnResume())
        bridge.refreshPage()
        // finishPage finishes the hosting activity. finishApp is only called to show it does not
        // throw here.
        bridge.finishPage()
        assertTrue(activity.isFinishing)
        bridge.finishApp()
    }

    @Test
    fun aClosedPageIsNotKeptByTheBridge() {
        val closed = openUseAndClose()
        // System.gc is repeated inside the loop until the weak reference clears, for at most 10
        // seconds.
        waitFor("page released") { System.gc(); closed.get() == null }
    }

    /**
     * A separate function keeps no strong reference to the activity in the test's own frame. The
     * bridge is used once, and the activity goes through destroy before only a weak reference is
     * returned.
     */
    private fun openUseAndClose(): WeakReference<Activity> {
        val intent = Intent(app, WebViewWithTitleBarActivity::class.java).putExtra("web_view_url", server.baseUrl + "/go?menu=3")
        val controller = Robolectric.buildActivity(WebViewWithTitleBarActivity::class.java, intent).setup()
        UniWebViewBridge(controller.get(), controller.get().findViewById(R.id.wv_title_bar)).appInsertPreference("""{"key":"k","value":"v"}""")
        controller.pause().stop().destroy()
        idle()
        return WeakReference(controller.get())
    }

    @Test
    fun chromeClientShowsJsAlertAndOpensImageChooser() {
        val (activity, web) = page()
        val chrome = shadowOf(web).webChromeClient
        var confirmed = false
        // The JsResult's receiver records the confirm, so clicking the alert's positive button
        // must complete the result.
        chrome.onJsAlert(web, "u", "경고", android.webkit.JsResult(object : android.webkit.JsResult.ResultReceiver {
            override fun onJsResultComplete(result: android.webkit.JsResult) { confirmed = true }
        }))
        assertEquals("경고", latestDialogMessage())
        clickDialog(POSITIVE)
        assertTrue(confirmed)
        chrome.onShowFileChooser(web, { }, object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }
}
