/*
 * Tests the VPN server screens backed by AppRoomDatabase's vpnServerDao. The first path is the API
 * server list opened from MainActivity, whose pick comes back to select and connect. The second is
 * the user-added server list with its add and modify form. Database writes go through offMain.
 * Reload checks pause and resume an activity controller, sleep briefly, and assert the old row
 * count still shows before waiting for the new one. A single fresh ApiServerProcess serves each
 * test and is stopped afterwards.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.GetApiVpnListActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.UserAddVpnListActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity.UserAddVpnFormatActivity
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.room.AppRoomDatabase
import com.github.shadowsocks.wpdnjs.room.vpn.entity.VpnServerEntity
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
class ServerListTest {
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Fetched on each use; the !! fails the test at once if no database is returned.
     */
    private val dao get() = AppRoomDatabase.getInstance(app)!!.vpnServerDao()

    @After
    fun stop() = server.stop()

    /**
     * Lays the list out tall enough for every row to be a child, then reads server names in
     * display order.
     */
    private fun rowTexts(list: RecyclerView): List<String> {
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_vpn_server_name).text.toString() }
    }

    @Test
    fun refreshListsApiServersAndAPickConnectsFromTheMainScreen() {
        signIn()
        // A user-added server with id 90000 is stored first. It must stay out of the API list and
        // survive the refresh.
        offMain { dao.insert(VpnServerEntity(90000, true, "", "Mine", "192.0.2.1", 1080, "pw", "aes-256-cfb", 0)) }
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.findViewById<View>(R.id.li_btn_vpn_list).performClick()
        val open = shadowOf(main).nextStartedActivityForResult
        assertEquals(GetApiVpnListActivity::class.java.name, open.intent.component!!.className)

        val listController = Robolectric.buildActivity(GetApiVpnListActivity::class.java, open.intent).setup()
        val list = listController.get()
        list.findViewById<View>(R.id.btn_vpn_list_refresh).performClick()
        val rv = list.findViewById<RecyclerView>(R.id.rv_vpn_list)
        // Refresh loads three servers from the test API, shown in this order.
        waitFor("servers") { rv.adapter!!.itemCount == 3 }
        assertEquals(listOf("Seoul 1", "Tokyo 1", "Los Angeles 1"), rowTexts(rv))
        // a reload on resume changes the rows on the UI thread only
        offMain { dao.insert(VpnServerEntity(8, false, "kr", "Busan 1", "10.0.0.8", 8388, "p", "aes-256-cfb", 1)) }
        listController.pause().resume()
        // Thread.sleep runs no main-looper tasks, so the count must still be three. A row count
        // changed straight from a background thread would already show four here.
        Thread.sleep(300)
        assertEquals(3, rv.adapter!!.itemCount)
        waitFor("reloaded") { rv.adapter!!.itemCount == 4 }
        assertEquals(listOf("Seoul 1", "Tokyo 1", "Los Angeles 1", "Busan 1"), rowTexts(rv))
        // The refresh leaves the one user-added row in place.
        assertEquals(1, offMain { dao.selectAllByIsUserAdd(true).size })

        // Clicking the second row, Tokyo 1, finishes the list. Its result intent is then handed to
        // MainActivity with RESULT_OK.
        rv.getChildAt(1).findViewById<View>(R.id.li_vpn_server_item_root).performClick()
        assertTrue(list.isFinishing)
        val result = shadowOf(list).resultIntent
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, result)
        assertEquals("Tokyo 1", main.findViewById<TextView>(R.id.tv_main_select_vpn_sever_name).text.toString())
        // The flag is compared by the resource it was decoded from, flag_japan for Tokyo.
        val flag = main.findViewById<ImageView>(R.id.iv_main_select_vpn_server_flag).background as BitmapDrawable
        assertEquals(shadowOf(app.resources.getDrawable(R.drawable.flag_japan) as BitmapDrawable).createdFromResId,
            shadowOf(flag).createdFromResId)
        // The saved selection is JSON and must carry Tokyo's host.
        assertTrue(AppPreference.getCurrentSelectVpn(app)!!.contains("\"host\":\"10.0.0.21\""))
        waitFor("connected") { main.state == BaseService.State.Connected }

        // a restart shows the saved selection
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Tokyo 1", again.findViewById<TextView>(R.id.tv_main_select_vpn_sever_name).text.toString())
    }

    @Test
    fun withoutSessionTheListButtonOpensSignIn() {
        // Only the first-start flag is set; with no session, the list button opens SignInActivity
        // instead.
        AppPreference.setIsFirstStart(app, false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.li_btn_vpn_list).performClick()
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Builds a new form each call, so the same add intent can be reused for a second add.
     */
    private fun form(intent: Intent): UserAddVpnFormatActivity = Robolectric.buildActivity(UserAddVpnFormatActivity::class.java, intent).setup().get()

    /**
     * Sets title, a fixed IP, port and password; the encryption method keeps the form's default.
     */
    private fun UserAddVpnFormatActivity.fill(title: String, port: String) {
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_title).setText(title)
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_ip).setText("198.51.100.7")
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_port).setText(port)
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).setText("secret")
    }

    /**
     * Save first shows a confirmation dialog, and the form finishes only after OK is pressed.
     */
    private fun UserAddVpnFormatActivity.confirm() {
        findViewById<View>(R.id.btn_user_add_vpn_format_modify).performClick()
        clickDialog(POSITIVE)
        waitFor("form closed") { isFinishing }
    }

    @Test
    fun ownServersAreAddedModifiedAndDeleted() {
        // An API server (isUserAdd false) is stored so the user list has to leave it out.
        offMain { dao.insert(VpnServerEntity(7, false, "kr", "Api", "10.0.0.1", 8388, "p", "aes-256-cfb", 1)) }
        val list = Robolectric.buildActivity(UserAddVpnListActivity::class.java).setup().get()
        list.findViewById<View>(R.id.btn_vpn_list_insert_user).performClick()
        val addIntent = shadowOf(list).nextStartedActivity
        val first = form(addIntent)
        assertEquals("aes-256-cfb", first.findViewById<EditText>(R.id.et_user_add_vpn_format_input_method).text.toString())
        first.fill("Home", "")
        first.findViewById<View>(R.id.btn_user_add_vpn_format_modify).performClick()
        // An empty port is refused with a message, and focus moves to the port field.
        assertEquals("포트를 입력해 주세요", latestDialogMessage())
        assertTrue(first.findViewById<EditText>(R.id.et_user_add_vpn_format_input_port).isFocused)
        // An 11-digit port is refused with the same message.
        first.fill("Home", "99999999999")
        first.findViewById<View>(R.id.btn_user_add_vpn_format_modify).performClick()
        assertEquals("포트를 입력해 주세요", latestDialogMessage())
        first.fill("Home", "1080")
        first.confirm()
        form(addIntent).apply { fill("Office", "1081"); confirm() }
        // The two saved servers get ids 90000 and 90001, in the order they were added.
        assertEquals(listOf(90000L, 90001L), offMain { dao.selectAllByIsUserAdd(true).map { it.id } })

        val resumedController = Robolectric.buildActivity(UserAddVpnListActivity::class.java).setup()
        val resumed = resumedController.get()
        val rv = resumed.findViewById<RecyclerView>(R.id.rv_vpn_list)
        waitFor("own rows") { rv.adapter!!.itemCount == 2 }
        // the reload on return changes the rows on the UI thread only
        offMain { dao.insert(VpnServerEntity(90002, true, "", "Cafe", "198.51.100.9", 1082, "pw", "aes-256-cfb", 0)) }
        resumedController.pause().resume()
        Thread.sleep(300)
        assertEquals(2, rv.adapter!!.itemCount)
        waitFor("own rows reloaded") { rv.adapter!!.itemCount == 3 }
        // Deleting the extra row and resuming again brings the count back to two.
        offMain { dao.deleteById(90002) }
        resumedController.pause().resume()
        waitFor("own rows reloaded again") { rv.adapter!!.itemCount == 2 }
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        // The modify icon on the first row opens the form filled with Home's stored values.
        rv.getChildAt(0).findViewById<View>(R.id.iv_vpn_server_modify).performClick()
        val modify = form(shadowOf(resumed).nextStartedActivity)
        assertEquals("Home", modify.findViewById<EditText>(R.id.et_user_add_vpn_format_input_title).text.toString())
        assertEquals("1080", modify.findViewById<EditText>(R.id.et_user_add_vpn_format_input_port).text.toString())
        modify.findViewById<EditText>(R.id.et_user_add_vpn_format_input_title).setText("Home 2")
        modify.confirm()
        // The edit is saved under the same id, 90000.
        assertEquals("Home 2", offMain { dao.selectById(90000).title })

        // Deletes the second row, Office (id 90001), after a confirmation prompt.
        rv.getChildAt(1).findViewById<View>(R.id.iv_vpn_server_delete).performClick()
        assertEquals("이 서버를 삭제하시겠습니까?", latestDialogMessage())
        // only the OK handler runs here; the row leaves the list on the UI thread after the delete
        latestDialog()!!.getButton(POSITIVE).performClick()
        // The looper is stepped only until the dialog closes, leaving later queued work unrun.
        while (latestDialog()!!.isShowing) shadowOf(Looper.getMainLooper()).runOneTask()
        Thread.sleep(300)
        assertEquals(2, rv.adapter!!.itemCount)
        waitFor("row deleted") { rv.adapter!!.itemCount == 1 }
        assertEquals(listOf(90000L), offMain { dao.selectAllByIsUserAdd(true).map { it.id } })

        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        rv.getChildAt(0).findViewById<View>(R.id.li_vpn_server_item_root).performClick()
        // Clicking the remaining row returns it as a select_vpn_item DTO that keeps its id and
        // user-added flag.
        val picked = shadowOf(resumed).resultIntent.getParcelableExtra<VpnServerListItemDTO>("select_vpn_item")!!
        assertEquals(90000L, picked.id)
        assertEquals(true, picked.isUserAdd)
    }
}
