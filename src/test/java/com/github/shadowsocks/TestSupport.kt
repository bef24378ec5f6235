package com.github.shadowsocks

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.github.shadowsocks.wpdnjs.data.AppPreference
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Robolectric runs every test in one JVM: drop the app's process-wide singletons that hold the
 * previous test's application, and give the device an Android id. The previous test's request
 * queue is stopped, so replies cut short by its server's stop never reach this test.
 */
fun freshProcess() {
    for ((owner, field) in listOf("com.github.shadowsocks.wpdnjs.activity.select.data.FaviconDatabase" to "_instance",
            "com.github.shadowsocks.wpdnjs.room.AppRoomDatabase" to "INSTANCE", "com.github.shadowsocks.wpdnjs.data.AppDataBase" to "_instance",
            "com.github.shadowsocks.wpdnjs.http.CustomVolley" to "requestQueue")) {
        Class.forName(owner).getDeclaredField(field).apply { isAccessible = true }
            .also { (it.get(null) as? com.android.volley.RequestQueue)?.run { cancelAll { true }; stop() } }.set(null, null)
    }
    com.github.shadowsocks.wpdnjs.BaseNativeActivity.mainActivity = null
    com.github.shadowsocks.wpdnjs.BaseNativeActivity.isShowVpnConnectionActivity = false
    val app = RuntimeEnvironment.getApplication()
    android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "robolectric-device-1")
    com.github.shadowsocks.wpdnjs.comm.DeviceInfo.initDeviceInfo(app)
    com.github.shadowsocks.wpdnjs.comm.Core_DeviceInfo.initDeviceInfo(app)
}

/** The API server stand-in from stubs/, started as its README says, on a free port with a copy of its data. */
class ApiServerProcess(val dataDir: File = File.createTempFile("api-data", "").also { it.delete(); File("stubs/api-server/data").copyRecursively(it) }) {
    val port = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port/api/v1"
    val output: MutableList<String> = CopyOnWriteArrayList()
    private val process = ProcessBuilder("java", "stubs/api-server/ApiServer.java", port.toString(), "/api/v1", dataDir.path)
        .redirectErrorStream(true).start()

    init {
        val reader = BufferedReader(InputStreamReader(process.inputStream))
        val first = reader.readLine() ?: error("API server did not start")
        output.add(first)
        Thread { reader.lineSequence().forEach { output.add(it) } }.apply { isDaemon = true }.start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    }

    /** Points the app's API base URL setting at this server. */
    fun pointApp() = AppPreference.setApiBaseUrl(RuntimeEnvironment.getApplication(), baseUrl)

    fun stop() = process.destroy()
}

/** Runs the main looper (bounded steps, so endless animations cannot hang it) until the condition holds. */
fun waitFor(what: String, seconds: Long = 10, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Signs a member of the API server's data file in through the sign-in screen. */
fun signIn(id: String = "alice") {
    val activity = org.robolectric.Robolectric.buildActivity(com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity::class.java).setup().get()
    activity.findViewById<android.widget.EditText>(R.id.et_sign_in_id).setText(id)
    activity.findViewById<android.widget.EditText>(R.id.et_sign_in_pw).setText("$id-pass")
    activity.findViewById<android.view.View>(R.id.btn_sign_in).performClick()
    waitFor("login") { AppPreference.getSessionToken(RuntimeEnvironment.getApplication())!!.isNotEmpty() }
}

/** Runs a Room query off the main thread, as Room requires, and returns its result. */
fun <T> offMain(query: () -> T): T {
    var result: T? = null
    Thread { result = query() }.apply { start(); join() }
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** The text field of the latest (input) alert. */
fun dialogEditText(): android.widget.EditText {
    fun find(view: android.view.View): android.widget.EditText? = when (view) {
        is android.widget.EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }
    return find(latestDialog()!!.window!!.decorView)!!
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun latestDialogMessage(): String? = latestDialog()?.let { shadowOf(it).message?.toString() }

fun clickDialog(button: Int) {
    latestDialog()!!.getButton(button).performClick()
    idle()
}

const val POSITIVE = DialogInterface.BUTTON_POSITIVE
const val NEGATIVE = DialogInterface.BUTTON_NEGATIVE
