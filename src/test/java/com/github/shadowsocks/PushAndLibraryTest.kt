/*
 * Tests push handling in MyFireBaseMessagingService, the CustomVolley and Core_CustomVolley
 * clients, and several helpers. The helpers are Base64Util, CommDownload, AppDataBase, DeviceInfo
 * with Core_DeviceInfo, AppRoomDatabase's singleton, and VpnConnectionActivity.byteCalculation.
 * Pushes are fed as data messages into a Robolectric-created service, and notifications are read
 * back from the shadow NotificationManager. Image pushes and the cancelled download fetch from
 * throwaway HttpServer instances on port 0, each stopped once used.
 */
package com.github.shadowsocks

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.android.volley.VolleyError
import com.github.shadowsocks.wpdnjs.activity.connection.VpnConnectionActivity
import com.github.shadowsocks.wpdnjs.comm.Base64Util
import com.github.shadowsocks.wpdnjs.comm.Core_DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.data.AppDataBase
import com.github.shadowsocks.wpdnjs.fcm.MyFireBaseMessagingService
import com.github.shadowsocks.wpdnjs.http.Core_CustomVolley
import com.github.shadowsocks.wpdnjs.http.Core_CustomVolleyResponse
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.github.shadowsocks.wpdnjs.room.AppRoomDatabase
import com.github.shadowsocks.wpdnjs.util.CommDownload
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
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
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier

@RunWith(RobolectricTestRunner::class)
class PushAndLibraryTest {
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun stop() = server.stop()

    private fun push(message: String) {
        // setupService runs the service's creation lifecycle before a message is delivered. The
        // JSON payload travels under the message data key.
        val service = Robolectric.setupService(MyFireBaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("app@fcm").addData("message", message).build())
    }

    @Test
    fun pushMessagesPostNotificationsWhoseTapOpensTheClickUrl() {
        // A normal push posts one notification on the One VPN channel, with title and text taken
        // from the JSON.
        push("""{"push_type":"normal","title":"제목","text":"본문","click_url":"https://example.com/event"}""")
        val normal = shadowOf(nm).allNotifications.single()
        assertEquals("제목", normal.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("본문", normal.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("One VPN", normal.channelId)

        // The tap intent targets MainActivity; building MainActivity from it makes the activity
        // start a view of the click URL.
        val tap = shadowOf(normal.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("https://example.com/event", shadowOf(main).nextStartedActivity.dataString)

        // An image push with no image_url still posts a plain notification, bringing the count to
        // two.
        push("""{"push_type":"image","title":"사진 없음","text":"t","click_url":"https://example.com/x"}""")
        assertEquals(2, shadowOf(nm).allNotifications.size)
        // each notification opens with its own click URL
        val second = shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "사진 없음" }
        // The URL is carried in the tap intent's push_click_url extra.
        assertEquals("https://example.com/x", shadowOf(second.contentIntent).savedIntent.getStringExtra("push_click_url"))

        // A 720x350 PNG is made in memory and served from a free local port for the image push to
        // fetch.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(720, 350, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/img.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) } }
            start()
        }
        try {
            push("""{"push_type":"image","title":"사진","text":"t","click_url":"https://example.com/y","image_url":"http://127.0.0.1:${images.address.port}/img.png"}""")
            // The image is fetched off the main thread, so the third notification is awaited with
            // a longer wait.
            waitFor("big picture", 20) { shadowOf(nm).allNotifications.size == 3 }
            val big = shadowOf(nm).allNotifications.first { it.extras.getString(Notification.EXTRA_TITLE) == "사진" }
            val picture = big.extras.getParcelable<Bitmap>(Notification.EXTRA_PICTURE)!!
            // Glide fits the 720x350 image into the notification's picture size, keeping its shape
            assertEquals(720.0 / 350, picture.width.toDouble() / picture.height, 0.02)
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            images.stop(0)
        }
    }

    @Test
    fun volleyClientsSendCommonParamsAndARepeatedKeyReplaces() {
        var reply: String? = null
        CustomVolley(app, "/configDevice", object : CustomVolleyResponse {
            override fun response(response: String) { reply = response }
            override fun error(volleyError: VolleyError) { reply = volleyError.toString() }
        }).addParam("device_id", "first").addParam("device_id", "second").callRequest()
        waitFor("reply") { reply != null }
        var core: String? = null
        Core_CustomVolley(app, "/configDevice", object : Core_CustomVolleyResponse {
            override fun response(response: String) { core = response }
            override fun error(volleyError: VolleyError) { core = volleyError.toString() }
        }).addParam("device_id", "second").callRequest()
        // Core_AppPreference reads the same stored base URL
        waitFor("core reply") { core != null }
        // The reply itself is the failure message, so a Volley error text appears if S001 is
        // missing.
        assertTrue(reply, reply!!.contains("\"code\":\"S001\""))
        assertEquals(reply!!.substringAfter("uid"), core!!.substringAfter("uid"))
        // Exactly two configDevice requests must reach the server, one per client.
        assertTrue(server.output.count { it.endsWith("/api/v1/configDevice") } == 2)

        // more clients share the request queues and their dispatcher threads
        val threads = Thread.activeCount()
        repeat(3) {
            CustomVolley(app, "/configDevice", object : CustomVolleyResponse {
                override fun response(response: String) {}
                override fun error(volleyError: VolleyError) {}
            })
            Core_CustomVolley(app, "/configDevice", object : Core_CustomVolleyResponse {
                override fun response(response: String) {}
                override fun error(volleyError: VolleyError) {}
            })
        }
        // Six more clients may add fewer than five threads, which fails if each client starts its
        // own dispatchers. None of these clients sends a request.
        assertTrue(Thread.activeCount() - threads < 5)
    }

    @Test
    fun helpersRoundTripDownloadAndCreateTables() {
        val b64 = Base64Util()
        // The round trip must keep Korean text intact through encode and decode.
        assertEquals("한글 text", b64.decode(b64.encode("한글 text")))
        // URL encoding turns spaces into + and & into %26, as java.net.URLEncoder does.
        assertEquals("a+b%26c", b64.getURLEncode("a b&c"))

        var saved: String? = null
        val dir = File(app.filesDir, "down")
        // Each outcome leaves a different value in saved: the file path, "fail" or "stop".
        val listener = object : CommDownload.CommDownLoaderListener {
            override fun onSuccess(strFilePath: String) { saved = strFilePath }
            override fun onFail(strReason: String) { saved = "fail" }
            override fun onStop(strReason: String) { saved = "stop" }
        }
        // The server's menu 7 page is saved as page.html in a "down" folder under filesDir.
        CommDownload(app, server.baseUrl + "/go?menu=7", listener, dir.path, "page.html").execute()
        waitFor("download") { saved != null }
        assertEquals(File(dir, "page.html").path, saved)
        assertTrue(File(saved!!).readText().contains("menu 7"))
        saved = null
        // A path the server does not serve must end in onFail.
        CommDownload(app, server.baseUrl + "/none", listener, dir.path, "none.html").execute()
        waitFor("failed download") { saved != null }
        assertEquals("fail", saved)

        // a download cancelled midway leaves no partial file
        val release = CountDownLatch(1)
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The handler promises 8192 bytes, sends 4096, then blocks on the latch, holding the
            // download midway.
            createContext("/big") { it.sendResponseHeaders(200, 8192); it.responseBody.use { out -> out.write(ByteArray(4096)); out.flush(); release.await(); out.write(ByteArray(4096)) } }
            start()
        }
        saved = null
        val task = CommDownload(app, "http://127.0.0.1:${slow.address.port}/big", listener, dir.path, "big.bin").execute()
        val part = File(dir, "big.bin")
        // Waiting for bytes on disk makes sure the cancel lands during the copy.
        waitFor("partial file") { part.length() > 0 }
        // cancel(false) does not interrupt the task. The latch is released afterwards, and the
        // test then expects onStop and no file left.
        task.cancel(false)
        release.countDown()
        waitFor("cancelled download") { saved != null }
        slow.stop(0)
        assertEquals("stop", saved)
        assertFalse(part.exists())

        // initDb with the favicon table name must create the AllShop.db database file.
        AppDataBase.getInstance().initDb(AppDataBase.DEF_TABLE_NAME_TB_FAVICON_MANAGE)
        assertTrue(app.getDatabasePath("AllShop.db").exists())

        val uuid = DeviceInfo.makeUUID()
        assertEquals(26, uuid.length)
        assertTrue(uuid.all { it.isDigit() })
        val month = "%02d".format(Calendar.getInstance().get(Calendar.MONTH) + 1)
        // makeUUID gives 26 digits with the zero-padded current month at indexes 4–5; for example,
        // March gives "03".
        assertEquals(month, uuid.substring(4, 6))
        assertEquals(month, Core_DeviceInfo.makeUUID().substring(4, 6))
        assertEquals(Build.DEVICE, DeviceInfo.getDeviceName())
        assertEquals(Build.DEVICE, Core_DeviceInfo.getDeviceName())
        // Android 15 is newer than 2.2.0
        assertTrue(DeviceInfo.chkSafetyOsVersion("2.2.0"))

        // first callers on several threads get one database
        val start = CyclicBarrier(6)
        // Each thread writes into its own one-element array. The barrier releases all six at once
        // to race the first getInstance call.
        val databases = (1..6).map { arrayOfNulls<Any>(1) }
        databases.map { slot -> Thread { start.await(); slot[0] = AppRoomDatabase.getInstance(app) }.apply { start() } }.forEach { it.join() }
        // Equal identity hashes across all six results mean every thread got the same instance.
        assertEquals(1, databases.map { System.identityHashCode(it[0]) }.toSet().size)
    }

    @Test
    fun byteCalculationUses1024Units() {
        // Built directly with no lifecycle; only byteCalculation is called on it.
        val screen = VpnConnectionActivity()
        assertEquals("0 bytes", screen.byteCalculation("0"))
        assertEquals("1,023 bytes", screen.byteCalculation("1023"))
        // Below 1024 the count stays in bytes with a thousands separator. 1536 / 1024 = 1.5 gives
        // "1.5 KB".
        assertEquals("1.5 KB", screen.byteCalculation("1536"))
        // 2.25 × 1024³ = 2415919104 bytes, which must format as "2.25 GB".
        assertEquals("2.25 GB", screen.byteCalculation((2.25 * 1024 * 1024 * 1024).toLong().toString()))
    }
}
