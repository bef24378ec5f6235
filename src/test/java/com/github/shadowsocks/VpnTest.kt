/*
 * Checks starting and stopping the VPN from the main screen, the traffic display and disconnect
 * confirmation on the connection screen, and switching servers from there. mainWithServer stores a
 * selected server as JSON before the main screen is built, and the profile written from it is
 * inspected through ProfileManager. State changes are asynchronous, so tests poll main.state or
 * Core.state with waitFor. Results between activities are handed over by hand with receiveResult.
 */
package com.github.shadowsocks

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.wpdnjs.activity.connection.VpnConnectionActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.GetApiVpnListActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun mainWithServer(): MainActivity {
        // The main screen reads this selection when it is created. Its id of 2 becomes the profile
        // id checked below.
        AppPreference.setCurrentSelectVpn(app, """{"isUserAdd":false,"id":2,"country_kind":"jp","name":"Tokyo 1","host":"10.0.0.21","port":8388,"pw":"tokyo-pass","method":"aes-256-cfb","status":"none"}""")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun startConnectsShowsTrafficAndConfirmedDisconnectStops() {
        // With bypass off, the profile's route becomes "all".
        AppPreference.setByPassMainLandChina(app, false)
        val main = mainWithServer()
        main.findViewById<View>(R.id.btn_main_start_vpn).performClick()
        waitFor("connected") { main.state == BaseService.State.Connected }
        assertEquals("all", ProfileManager.getProfile(2L)!!.route)
        assertEquals("10.0.0.21", ProfileManager.getProfile(2L)!!.host)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_main_vpn_on).visibility)
        assertEquals("연결 끊기", main.findViewById<TextView>(R.id.btn_main_start_vpn).text.toString())
        // Once connected, the main screen has started the connection screen for a result.
        val opened = shadowOf(main).nextStartedActivityForResult
        assertEquals(VpnConnectionActivity::class.java.name, opened.intent.component!!.className)

        val connection = Robolectric.buildActivity(VpnConnectionActivity::class.java, opened.intent).setup().get()
        assertEquals("Tokyo 1", connection.findViewById<TextView>(R.id.btn_vpn_connection_list).text.toString())
        // 1536 bytes sent is shown as "1.5 KB", and 3 × 1024 × 1024 bytes received as "3 MB". The
        // 600 ms looper step lets the screen's pending updates run before the labels are read.
        Core.addTraffic(1536, 3L * 1024 * 1024)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("1.5 KB", connection.findViewById<TextView>(R.id.tv_vpn_connection_tx_total).text.toString())
        assertEquals("3 MB", connection.findViewById<TextView>(R.id.tv_vpn_connection_rx_total).text.toString())

        connection.findViewById<View>(R.id.btn_vpn_connection_disconnect).performClick()
        assertEquals("VPN을 끊겠습니까? 하시겠습니까?", latestDialogMessage())
        clickDialog(POSITIVE)
        // Confirming the disconnect sets RESULT_OK on the connection screen.
        assertEquals(Activity.RESULT_OK, shadowOf(connection).resultCode)
        // Robolectric does not pass results between activities, so the test hands the result to
        // the main screen itself, and that stops the service.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null)
        waitFor("stopped") { main.state == BaseService.State.Stopped }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.iv_main_vpn_off).visibility)
        assertEquals("연결하기", main.findViewById<TextView>(R.id.btn_main_start_vpn).text.toString())
    }

    @Test
    fun withoutServerTheButtonAsksForOne() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no server stored, the off icon only shows a toast, and the state stays Idle.
        main.findViewById<View>(R.id.iv_main_vpn_off).performClick()
        idle()
        assertEquals("서버를 선택해 주세요", ShadowToast.getTextOfLatestToast())
        assertEquals(BaseService.State.Idle, main.state)
    }

    @Test
    fun ctrlGAndFabToggleWithBypassRoute() {
        val main = mainWithServer()
        main.findViewById<View>(R.id.btn_main_start_vpn).performClick()
        // The bypass preference keeps its default of on, so the route is "bypass-china". The
        // profile is already written when the click returns, before the connection is up.
        assertEquals("bypass-china", ProfileManager.getProfile(2L)!!.route)
        waitFor("connected") { main.state == BaseService.State.Connected }
        // Ctrl+G toggles the connection off through the activity's key shortcut handler.
        main.onKeyShortcut(KeyEvent.KEYCODE_G, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G, 0, KeyEvent.META_CTRL_ON))
        waitFor("stopped") { main.state == BaseService.State.Stopped }
        main.findViewById<View>(R.id.fab).performClick()
        // VpnService.prepare asks for the VPN permission first; the user grants it
        shadowOf(main).nextStartedActivityForResult?.let { shadowOf(main).receiveResult(it.intent, Activity.RESULT_OK, null) }
        waitFor("connected again") { main.state == BaseService.State.Connected }
    }

    @Test
    fun connectionScreenServerButtonSwitchesTheSelection() {
        // without the main screen there is no selection to show, so the screen closes
        val alone = Robolectric.buildActivity(VpnConnectionActivity::class.java).setup()
        // Built without a main screen, the connection screen finishes during setup.
        assertTrue(alone.get().isFinishing)
        // It is then taken through destroy so it does not stay alive into the rest of the test.
        alone.pause().stop().destroy()
        val main = mainWithServer()
        val connection = Robolectric.buildActivity(VpnConnectionActivity::class.java).setup().get()
        connection.findViewById<View>(R.id.btn_vpn_connection_list).performClick()
        val list = shadowOf(connection).nextStartedActivityForResult
        assertEquals(GetApiVpnListActivity::class.java.name, list.intent.component!!.className)
        // The server list is opened with the current selection's id, 2, so the list can mark it.
        assertEquals(2L, list.intent.getLongExtra("select_vpn_unique_id", -1))
        // The picked item describes a different server with id 3.
        val pick = VpnServerListItemDTO(false, false, 0, "us", "Los Angeles 1", 3L, "10.0.0.31", 8389, "la-pass", "chacha20-ietf-poly1305", "none", 1000000L)
        shadowOf(connection).receiveResult(list.intent, Activity.RESULT_OK, android.content.Intent().putExtra("select_vpn_item", pick))
        assertEquals("Los Angeles 1", connection.findViewById<TextView>(R.id.btn_vpn_connection_list).text.toString())
        // Handing the pick back updates the button label, sets the main screen's id to 3, and
        // reconnects with profile 3 as the active one.
        assertEquals(3L, main.id)
        waitFor("connected") { Core.state == BaseService.State.Connected }
        assertEquals(3L, ProfileManager.activeId)
    }
}
