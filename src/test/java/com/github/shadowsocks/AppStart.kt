/*
 * Runs under Robolectric with native graphics on a 360x640dp xhdpi screen. It starts
 * ApiServerProcess and points the app at it, then builds the manifest's launcher activity. It
 * polls up to 15 seconds for the activity that screen starts, builds that one, and lets it settle.
 * Finally it prints the visible texts, saves target/start-screen.png, echoes the server output and
 * stops the server.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's start command. Starts the API server stand-in, points the app at it,
 * launches the manifest's launcher activity, follows the screen it opens, then prints that screen's
 * visible texts and writes a PNG of its window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        val server = ApiServerProcess()
        server.pointApp()
        val app = RuntimeEnvironment.getApplication()
        // The !! fails if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        println("launched ${activity.javaClass.name}")
        // Polls every 20 ms until the 15 000 ms window ends. nextStartedActivity removes the
        // intent it returns from the shadow's queue.
        val deadline = System.currentTimeMillis() + 15_000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(20)
            next = shadowOf(activity).nextStartedActivity
        }
        // If nothing was started in time, or the intent names no component, the launcher screen
        // itself is shown.
        if (next?.component != null) {
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
            // 100 rounds of 10 ms give the new screen about one second to settle.
            repeat(100) { idle(); Thread.sleep(10) }
        }
        println("showing ${activity.javaClass.name}")
        printTexts(activity.window.decorView)
        val root = activity.window.decorView
        // createBitmap throws on a zero size, so an unmeasured window yields a 1x1 image instead.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-screen.png").absoluteFile
        // Quality 100 has no effect for PNG, which is lossless.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        server.output.forEach { println("server: $it") }
        server.stop()
    }

    private fun printTexts(view: View) {
        // A view that is not VISIBLE hides its whole subtree, children included.
        if (view.visibility != View.VISIBLE) return
        // EditText is tested first because it is a TextView subclass. Its hint prints in brackets
        // even when its text is empty.
        if (view is EditText) println("  [${view.hint}] ${view.text}")
        else if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
