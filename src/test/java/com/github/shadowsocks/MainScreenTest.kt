/*
 * Tests MainActivity's startup requests, its signed-in header values, two navigation actions and
 * the install-referrer receiver. Each test runs against a fresh ApiServerProcess, whose output
 * lines record the request paths and pushed tokens it received. Assertions wait on that output or
 * on AppPreference values, because the network work finishes only after setup returns.
 */
package com.github.shadowsocks

import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithTitleBarActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.receiver.CommInstallReceiver
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    @Test
    fun failedUidRequestStillChecksTheVersion() {
        // Replacing /api/v1 with /api/gone sends every request to an unknown path. The test passes
        // only if the version check is still sent after earlier requests fail.
        AppPreference.setApiBaseUrl(app, server.baseUrl.replace("/api/v1", "/api/gone"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("version check") { server.output.any { it.endsWith("/api/gone/versionCheck") } }
    }

    @Test
    fun signedInMainScreenShowsVersionVipExpiryAndUploadsPushToken() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The version label is set during setup, while the VIP expiry is filled in later from a
        // server reply.
        assertEquals("Version : 1.0.0", main.findViewById<TextView>(R.id.tv_main_version_info).text.toString())
        waitFor("VIP expiry") { main.findViewById<TextView>(R.id.tv_main_vip_expire_datetime).text.toString() == "2027-06-30 23:59:59" }
        waitFor("push token") { AppPreference.getPushToken(app)!!.isNotEmpty() }
        // The server logs one line per uploaded token, and that line must end with the exact token
        // the app stored.
        assertTrue(server.output.any { it.startsWith("push token of uid") && it.endsWith(AppPreference.getPushToken(app)!!) })

        main.findViewById<android.view.View>(R.id.iv_main_home_btn).performClick()
        // the drawer slides open only as frames are drawn, which Robolectric does not do; the click
        // reaching openDrawer without "no drawer view" is what is checked here
        assertTrue(main.findViewById<DrawerLayout>(R.id.drawer).getChildAt(1) is NavigationView)
        // Learn-more opens the web view with the configured base URL followed by
        // /go?menu=learn_more.
        main.findViewById<android.view.View>(R.id.tv_learn_more_vpn).performClick()
        val page = shadowOf(main).nextStartedActivity
        assertEquals(WebViewWithTitleBarActivity::class.java.name, page.component!!.className)
        assertEquals(server.baseUrl + "/go?menu=learn_more", page.getStringExtra("web_view_url"))
    }

    @Test
    fun recommendCodeOfAnotherMemberIsStoredAndShownNextTime() {
        signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The fifth service menu item is passed straight to onNavigationItemSelected instead of
        // being tapped in the drawer.
        val item = main.findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.main_nav_service_menu_05)

        main.onNavigationItemSelected(item)
        inputAndSend("NOPE")
        // An unknown code gets an error naming it, and the stored recommend index stays empty.
        waitFor("unknown code message") { latestDialogMessage() == "없는 추천인 코드입니다: NOPE" }
        assertEquals("", AppPreference.getRecommendIdx(app))

        main.onNavigationItemSelected(item)
        inputAndSend("RBOB")
        // A known code is stored as the recommend index. Choosing the item again then shows the
        // already-registered message with that code instead of asking for input.
        waitFor("stored code") { AppPreference.getRecommendIdx(app) == "RBOB" }
        main.onNavigationItemSelected(item)
        assertEquals("이미 추천인 코드 RBOB 를 등록했습니다", latestDialogMessage())
    }

    /**
     * Types into the latest dialog's text field and presses its positive button.
     */
    private fun inputAndSend(text: String) {
        dialogEditText().setText(text)
        clickDialog(POSITIVE)
    }

    @Test
    fun installReferrerIsStoredPostedAndItsUniqueValueKept() {
        // Mimics the Play Store install-referrer broadcast. The referrer is stored by the time
        // onReceive returns, while the unique value arrives later from the server.
        val intent = android.content.Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test")
        CommInstallReceiver().onReceive(app, intent)
        assertEquals("utm_source=test", AppPreference.getReferrer(app))
        waitFor("unique value") { AppPreference.getUnique(app)!!.startsWith("Q") }
    }
}
