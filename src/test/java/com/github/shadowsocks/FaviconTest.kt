/*
 * Tests the favourite-app slots on MainActivity under Robolectric. Each test installs fake
 * launcher apps into the shadow package manager, then fills slots through SelectAppListActivity.
 * It then checks slot icons, plus markers, FaviconDatabase rows, launched packages and the delete
 * prompt. pick does not let Robolectric launch the picker: it builds the picker from the intent
 * MainActivity queued, clicks a row, and hands the result back to MainActivity itself. A fresh
 * ApiServerProcess is started for each test and stopped afterwards.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.github.shadowsocks.wpdnjs.activity.select.SelectAppListActivity
import com.github.shadowsocks.wpdnjs.activity.select.data.FaviconDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FaviconTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own server, set up before
     * any activity is built.
     */
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Shadow package manager, used both to install fake apps and to delete them mid-test.
     */
    private val pm get() = shadowOf(app.packageManager)

    @After
    fun stop() = server.stop()

    /**
     * Registers a package with a launcher activity (MAIN action, LAUNCHER category) so it can be
     * listed and started. Its icon is a ColorDrawable coloured by label.hashCode(), so the icon
     * depends on the label.
     */
    private fun install(pkg: String, label: String) {
        val info = PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; name = label }
        }
        pm.installPackage(info)
        pm.setApplicationIcon(pkg, android.graphics.drawable.ColorDrawable(label.hashCode()))
        val component = ComponentName(pkg, "$pkg.Launcher")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Opens the picker from the main screen's slot and taps the app with that label. */
    private fun pick(main: MainActivity, slot: Int, label: String) {
        // A slot click must ask for the picker for a result; the queued intent is captured rather
        // than run.
        main.findViewById<View>(slot).performClick()
        val open = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectAppListActivity::class.java.name, open.intent.component!!.className)
        // Building the picker from the captured intent gives it the same extras MainActivity sent.
        val picker = Robolectric.buildActivity(SelectAppListActivity::class.java, open.intent).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.rv_select_app_list)
        // The list fills after setup returns, so rows are read only once an adapter exists and the
        // latest dialog is gone.
        waitFor("app list") { rv.adapter != null && !ShadowDialog.getLatestDialog().isShowing }
        // The 1080x4000 layout is tall enough for every row to become a child, so labels can be
        // read by index.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 4000)
        val labels = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<android.widget.TextView>(R.id.tv_safevisit_app_title).text.toString() }
        // Rows must be in case-insensitive label order; installing Zeta, Alpha, Mid still lists
        // Alpha, Mid, Zeta.
        assertEquals(labels.sortedBy { it.lowercase() }, labels)
        rv.getChildAt(labels.indexOf(label)).performClick()
        waitFor("picker closed") { picker.isFinishing }
        // The result goes back with the picker's result code and null data, so MainActivity has to
        // find the chosen app without result extras.
        shadowOf(main).receiveResult(open.intent, shadowOf(picker).resultCode, null)
    }

    /**
     * Resolves slot views by composed resource name; for example, n = 1 gives iv_app_favicon_01.
     * The fixed 0 prefix fits only single-digit n.
     */
    private fun MainActivity.icon(n: Int) = findViewById<ImageView>(resources.getIdentifier("iv_app_favicon_0$n", "id", packageName)).drawable
    private fun MainActivity.plus(n: Int) = findViewById<View>(resources.getIdentifier("iv_plus_icon_0$n", "id", packageName)).visibility

    @Test
    fun pickedAppsFillSlotsStartAndAreRemoved() {
        install("org.example.zeta", "Zeta")
        install("org.example.alpha", "Alpha")
        install("org.example.mid", "Mid")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drawable of the still-empty first slot, kept to prove a pick replaces it.
        val empty = main.icon(1)

        pick(main, R.id.iv_app_favicon_01, "Zeta")
        pick(main, R.id.iv_app_favicon_02, "Alpha")
        // Filled slots hide their plus marker, while the next empty slot keeps it.
        assertEquals(View.GONE, main.plus(1))
        assertEquals(View.GONE, main.plus(2))
        assertEquals(View.VISIBLE, main.plus(3))
        assertNotSame(empty, main.icon(1))
        // Picking Zeta again adds no second row; the stored list stays in pick order, zeta then
        // alpha.
        pick(main, R.id.iv_app_favicon_03, "Zeta")
        assertEquals(listOf("org.example.zeta", "org.example.alpha"), FaviconDatabase.instance.selectFaviconInfoList().map { it.packageName })

        main.findViewById<View>(R.id.iv_app_favicon_01).performClick()
        assertEquals("org.example.zeta", shadowOf(main).nextStartedActivity.component!!.packageName)

        // With zeta uninstalled, tapping its slot drops it from the database and alpha moves up,
        // leaving slot two empty again.
        pm.deletePackage("org.example.zeta")
        main.findViewById<View>(R.id.iv_app_favicon_01).performClick()
        assertEquals(listOf("org.example.alpha"), FaviconDatabase.instance.selectFaviconInfoList().map { it.packageName })
        assertEquals(View.GONE, main.plus(1))
        assertEquals(View.VISIBLE, main.plus(2))

        // A long press asks for confirmation; confirming empties the database and brings back slot
        // one's plus marker.
        main.findViewById<View>(R.id.iv_app_favicon_01).performLongClick()
        assertEquals("즐겨찾기에서 삭제하시겠습니까?", latestDialogMessage())
        clickDialog(POSITIVE)
        assertEquals(0, FaviconDatabase.instance.selectFaviconInfoList().size)
        assertEquals(View.VISIBLE, main.plus(1))
    }

    /** A press held past the long-press timeout, as a finger gives it. */
    private fun holdDown(view: View) {
        // Both events share the same down time, so the view treats them as a single gesture.
        val start = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // Advancing the main looper one second lets the long-press callback fire before the up
        // event arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    @Test
    fun slotsFollowTheShownAppsAndALongPressIsNoTap() {
        install("org.example.zeta", "Zeta")
        install("org.example.alpha", "Alpha")
        val firstController = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = firstController.get()
        holdDown(first.findViewById(R.id.iv_app_favicon_01))
        // A held press on an empty slot still opens the picker, and only once: one start is queued
        // and none follows.
        assertEquals(SelectAppListActivity::class.java.name, shadowOf(first).nextStartedActivityForResult.intent.component!!.className)
        assertNull(shadowOf(first).nextStartedActivityForResult)
        pick(first, R.id.iv_app_favicon_01, "Zeta")
        pick(first, R.id.iv_app_favicon_02, "Alpha")

        // a click on a row that has no list position (being removed) is ignored
        val picker = Robolectric.buildActivity(SelectAppListActivity::class.java).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.rv_select_app_list)
        waitFor("app list") { rv.adapter != null && !ShadowDialog.getLatestDialog().isShowing }
        // onCreateViewHolder gives a holder that was never bound or attached to the list.
        rv.adapter!!.onCreateViewHolder(rv, 0).itemView.findViewById<View>(R.id.li_safevisit_item_root).performClick()
        assertFalse(picker.isFinishing)

        pm.deletePackage("org.example.zeta")
        // Destroying the first screen and building a new one checks that slots reload from
        // storage, with the uninstalled zeta dropped so alpha sits in slot one.
        firstController.pause().stop().destroy()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.iv_app_favicon_01).performClick()
        assertEquals("org.example.alpha", shadowOf(main).nextStartedActivity.component!!.packageName)
        shadowOf(main).clearNextStartedActivities()
        // On a filled slot, a long press shows the delete prompt and starts no app.
        holdDown(main.findViewById(R.id.iv_app_favicon_01))
        assertEquals("즐겨찾기에서 삭제하시겠습니까?", latestDialogMessage())
        assertNull(shadowOf(main).nextStartedActivity)
    }
}
