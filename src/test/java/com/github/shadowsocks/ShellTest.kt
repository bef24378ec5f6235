/*
 * Runs the app's drawer menu, options screen, QR-scan handling, scheme links and activity
 * bookkeeping under Robolectric, with each test talking to its own freshly started API server
 * process. The field initializer resets the app's process-wide singletons and points the stored
 * base URL at that server before any activity is built, and the @After hook kills the process.
 * Navigation is checked by feeding a menu item to the activity's listener and reading the next
 * intent Robolectric recorded. No target screen is actually launched.
 */
package com.github.shadowsocks

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.github.shadowsocks.wpdnjs.DummyActivity
import com.github.shadowsocks.wpdnjs.activity.info.InfoActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.UserAddVpnListActivity
import com.github.shadowsocks.wpdnjs.activity.option.OptionActivity
import com.github.shadowsocks.wpdnjs.activity.qr.QrCameraActivity
import com.github.shadowsocks.wpdnjs.activity.scheme.SchemeActivity
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithTitleBarActivity
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.google.android.material.navigation.NavigationView
import com.google.zxing.client.android.Intents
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

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * JUnit makes a new test object for every method, so every test gets a new server on a free
     * port. freshProcess runs before pointApp so that the base URL is written after the reset, and
     * activities built later read this server's address.
     */
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    /**
     * This is a getter rather than a stored value, so it always returns the application
     * Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * Passes the menu item through the activity's own listener, as a tap would, then takes the
     * next started intent off the shadow's queue. It returns null when nothing was started, which
     * callers turn into a failure with !!. Each call consumes one intent, so the checks must
     * follow the order of the selections.
     */
    private fun MainActivity.select(id: Int): Intent? {
        onNavigationItemSelected(findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(id))
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        // The camera permission is granted first so that selecting the QR item can start the
        // scanner straight away instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(OptionActivity::class.java.name, main.select(R.id.navi_menu_01)!!.component!!.className)
        main.select(R.id.navi_menu_02)!!.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(server.baseUrl + "/go?menu=2", it.dataString) }
        main.select(R.id.navi_menu_03)!!.let {
            // The share item wraps its send intent in a chooser, so the text is read from the
            // inner intent stored under EXTRA_INTENT.
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            assertEquals("세계 제일의 VPN을 추천 드립니다. [링크] 클릭해 주세요.", it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Each triple is (menu item, expected page title, menu number in the URL). The number is
        // not the item's position: navi_menu_04 and main_nav_service_menu_03 both expect menu=3.
        for ((item, title, menu) in listOf(Triple(R.id.navi_menu_04, "피드백 보내기", "3"), Triple(R.id.main_nav_service_menu_01, "문의하기", "1"),
                Triple(R.id.main_nav_service_menu_03, "도움말", "3"), Triple(R.id.main_nav_service_menu_04, "내 프로모션 코드", "4"))) {
            val page = main.select(item)!!
            assertEquals(WebViewWithTitleBarActivity::class.java.name, page.component!!.className)
            assertEquals(title, page.getStringExtra("webview_title"))
            assertEquals(server.baseUrl + "/go?menu=" + menu, page.getStringExtra("web_view_url"))
        }
        assertEquals(InfoActivity::class.java.name, main.select(R.id.navi_menu_05)!!.component!!.className)
        assertEquals(UserAddVpnListActivity::class.java.name, main.select(R.id.main_nav_func_menu_01)!!.component!!.className)
        assertEquals(QrCameraActivity::class.java.name, main.select(R.id.main_nav_func_menu_02)!!.component!!.className)

        // The info screen is built on its own. It shows the version name "1.0.0", and its home
        // button finishes the activity.
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        assertEquals("1.0.0", info.findViewById<TextView>(R.id.tv_info_version_code).text.toString())
        info.findViewById<android.view.View>(R.id.iv_info_home_btn).performClick()
        assertTrue(info.isFinishing)
    }

    @Test
    fun optionsSetTheBypassRoute() {
        val option = Robolectric.buildActivity(OptionActivity::class.java).setup().get()
        val box = option.findViewById<CheckBox>(R.id.cb_option_bypass_mainland_china)
        // The box starts checked because the bypass preference is on by default. One click turns
        // the stored flag off and leaves RESULT_OK as the activity's result.
        assertTrue(box.isChecked)
        box.performClick()
        assertFalse(AppPreference.isByPassMainLandChina(app))
        assertEquals(Activity.RESULT_OK, shadowOf(option).resultCode)
    }

    @Test
    fun qrResultIsOpenedAsViewIntentAndChangeBaseUrlLinkRestartsOnNewServer() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The new base URL is Base64-encoded without line breaks and then URI-encoded, so the '+',
        // '/' and '=' characters that Base64 can produce reach the scheme handler intact.
        val link = "onevpn://app?action=change_api_base_url&base_url=" + Uri.encode(Base64.encodeToString("http://127.0.0.1:9/api/v2".toByteArray(), Base64.NO_WRAP))
        // This has the same shape as a ZXing scan result: the scanned text plus its format.
        val scan = Intent().putExtra(Intents.Scan.RESULT, link).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.main_nav_func_menu_02))
        // The scanner is started for a result with IntentIntegrator's request code. The recorded
        // intent is reused below to deliver fake scan results to the same request.
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE, camera.requestCode)
        // plain text that no app opens is ignored
        shadowOf(app).checkActivities(true)
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "just text").putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE"))
        // The strict resolution check is switched off again so that later started intents are
        // recorded whether or not an activity resolves them.
        shadowOf(app).checkActivities(false)
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, scan)
        // A scanned link is started as ACTION_VIEW with the raw scanned text as its data, and the
        // package manager resolves it to SchemeActivity.
        val view = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(link, view.dataString)
        assertEquals(SchemeActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)

        // the new server is used only once the user agrees; cancel keeps the current one
        val refused = Robolectric.buildActivity(SchemeActivity::class.java, view).setup().get()
        // The prompt shows the decoded address, which proves the Base64 and URI round trip.
        assertEquals("서버 주소를 http://127.0.0.1:9/api/v2 로 변경하시겠습니까?", latestDialogMessage())
        clickDialog(NEGATIVE)
        assertTrue(refused.isFinishing)
        // Cancelling leaves the preference pointing at this test's server.
        assertEquals(server.baseUrl, AppPreference.getApiBaseUrl(app))
        val scheme = Robolectric.buildActivity(SchemeActivity::class.java, view).setup().get()
        clickDialog(POSITIVE)
        assertEquals("http://127.0.0.1:9/api/v2", AppPreference.getApiBaseUrl(app))
        // Confirming finishes both the existing main screen and the scheme screen.
        assertTrue(main.isFinishing)
        assertTrue(scheme.isFinishing)
        // The fresh MainActivity is started through the application, so it is read from the
        // application's shadow rather than from an activity's.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals("1.0.0", DeviceInfo.APP_VERSION)

        // A change_api_base_url link without base_url makes the scheme screen finish immediately.
        val noUrl = Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("onevpn://app?action=change_api_base_url"))).setup().get()
        assertTrue(noUrl.isFinishing)
    }

    @Test
    fun otherActivityResultsReachTheirReceiverOnce() {
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        var results = 0
        // A launcher registered from outside the app's own code must get the activity result
        // exactly once, which shows the activity neither swallows nor repeats results it does not
        // own.
        info.activityResultRegistry.register("pick", ActivityResultContracts.StartActivityForResult()) { results++ }.launch(Intent(Intent.ACTION_PICK))
        shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertEquals(1, results)
    }

    @Test
    fun addRecommendLinkOpensMainScreenWithThePrefilledAlert() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("onevpn://app?action=add_recommend&recommend_idx=RBOB"))
        val scheme = Robolectric.buildActivity(SchemeActivity::class.java, link).setup().get()
        // The scheme screen forwards recommend_idx to the main screen under the "recommend_info"
        // extra.
        val next = shadowOf(scheme).nextStartedActivity
        assertEquals("RBOB", next.getStringExtra("recommend_info"))
        Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // The main screen opens an input alert with the value already filled in, and
        // dialogEditText finds its field by walking the dialog's views.
        assertEquals("RBOB", dialogEditText().text.toString())
    }

    @Test
    fun otherScreensStartAndRegister() {
        // The class name is fully qualified because this test package has its own MainActivity;
        // this one is the screen under wpdnjs.activity.main.
        val other = Robolectric.buildActivity(com.github.shadowsocks.wpdnjs.activity.main.MainActivity::class.java).setup().get()
        // Tapping the off icon swaps the two icons' visibility at once, with no looper step
        // needed.
        other.findViewById<android.view.View>(R.id.iv_main_vpn_off).performClick()
        assertEquals(android.view.View.VISIBLE, other.findViewById<android.view.View>(R.id.iv_main_vpn_on).visibility)
        assertEquals(android.view.View.GONE, other.findViewById<android.view.View>(R.id.iv_main_vpn_off).visibility)
        other.findViewById<android.view.View>(R.id.iv_main_home_btn).performClick()
        // The push token arrives asynchronously, so waitFor pumps the main looper until a
        // non-empty token is stored, for at most 10 seconds.
        waitFor("push token") { AppPreference.getPushToken(app)!!.isNotEmpty() }
        Robolectric.buildActivity(DummyActivity::class.java).setup()
        // Creating any activity stores its simple class name in MainAppCls.m_currentActivity.
        assertEquals("DummyActivity", MainAppCls.m_currentActivity)
        (app as MainAppCls).allActivityFinishAndStartActivity(Intent(app, InfoActivity::class.java))
        // allActivityFinishAndStartActivity reaches activities the test created earlier, so the
        // first screen is finishing too.
        assertTrue(other.isFinishing)
    }
}
