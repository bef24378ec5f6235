/*
 * Checks where the splash screen leads: the UID request, the version check, the update prompts,
 * and then sign-up or sign-in. Unlike the other suites, the app is pointed at the server only
 * inside startSplash. That lets a test first rewrite the server's copied data files or store a
 * base URL of its own. offerVersion edits version.properties so the version check returns a chosen
 * version and update type.
 */
package com.github.shadowsocks

import android.content.Intent
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.activity.sign.up.SignUpActivity
import com.github.shadowsocks.wpdnjs.activity.splash.SplashActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Only the reset runs here; pointApp is left to startSplash.
     */
    private val server = ApiServerProcess().also { freshProcess() }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun startSplash(): SplashActivity {
        server.pointApp()
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * This works only while the copied file still holds version=1.0.0 and updateType=RECOM. If
     * either text is missing, replace changes nothing and the default offer stays.
     */
    private fun offerVersion(version: String, type: String) {
        val file = File(server.dataDir, "version.properties")
        file.writeText(file.readText().replace("version=1.0.0", "version=$version").replace("updateType=RECOM", "updateType=$type"))
    }

    @Test
    fun freshStartStoresUidPassesVersionCheckAndOpensSignUp() {
        val splash = startSplash()
        // The assertion sits inside the condition, so a wrong first screen fails at once instead
        // of timing out.
        waitFor("next screen") { shadowOf(splash).nextStartedActivity?.also { assertEquals(SignUpActivity::class.java.name, it.component!!.className) } != null }
        // The UID the server issues starts with "U".
        assertTrue(AppPreference.getUid(app)!!.startsWith("U"))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun failedUidRequestStillChecksTheVersionAndAClosedSplashStopsItsTimer() {
        // java.util.Timer names its threads "Timer-N". Taking a snapshot before the splash starts
        // keeps timers from earlier tests out of the comparison.
        fun timers() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
        val before = timers()
        // The base URL is rewritten to a path the server does not serve, so the UID request fails.
        // The server log still shows the version check going to that path.
        AppPreference.setApiBaseUrl(app, server.baseUrl.replace("/api/v1", "/api/gone"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        waitFor("version check") { server.output.any { it.endsWith("/api/gone/versionCheck") } }
        splash.pause().stop().destroy()
        // Destroying the splash must leave no new Timer thread running.
        waitFor("timer stopped") { (timers() - before).isEmpty() }
    }

    @Test
    fun signedOutMemberGoesToSignIn() {
        AppPreference.setIsFirstStart(app, false)
        val splash = startSplash()
        waitFor("sign-in") { shadowOf(splash).nextStartedActivity?.component?.className == SignInActivity::class.java.name }
    }

    @Test
    fun recommendedUpdateCancelGoesOn() {
        // A newer version offered as a recommended update brings up a prompt, and cancelling it
        // continues to sign-up.
        offerVersion("9.0.0", "RECOM")
        val splash = startSplash()
        waitFor("update dialog") { latestDialogMessage() == "새 버전이 있습니다. 업데이트 하시겠습니까?" }
        clickDialog(NEGATIVE)
        assertEquals(SignUpActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun forcedUpdateOkOpensUrlAndCancelCloses() {
        // With a forced update, confirming opens the download URL from the server data and the
        // splash stays open.
        offerVersion("1.0.1", "FORCE")
        val splash = startSplash()
        waitFor("update dialog") { latestDialog()?.isShowing == true }
        clickDialog(POSITIVE)
        val view = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.com/download/onevpn.apk", view.dataString)
        assertFalse(splash.isFinishing)

        // A second splash gets the same forced prompt. Cancelling finishes it without starting
        // anything.
        val second = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor("second update dialog") { latestDialog()?.isShowing == true }
        clickDialog(NEGATIVE)
        assertTrue(second.isFinishing)
        assertEquals(null, shadowOf(second).nextStartedActivity)
    }
}
