/*
 * Runs sign-up, sign-in and sign-out end to end against the API server process. The SMS code is
 * read from the server's captured console output. Requests complete asynchronously, so each action
 * is followed by waitFor, which pumps the main looper until a server log line, a dialog message or
 * a started activity appears. The stored login index and session token are the outcome each flow
 * is judged by.
 */
package com.github.shadowsocks

import android.widget.EditText
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.activity.sign.up.SignUpActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class SignTest {
    /**
     * freshProcess must run before pointApp; otherwise the reset would come after the base URL was
     * written.
     */
    private val server = ApiServerProcess().apply { freshProcess(); pointApp() }
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    /**
     * The password is derived from the id. Only the mobile number changes between calls, so a test
     * can refill the form with a new id and keep the same number.
     */
    private fun SignUpActivity.fill(id: String, number: String) {
        findViewById<EditText>(R.id.et_sign_up_id).setText(id)
        findViewById<EditText>(R.id.et_sign_up_pw).setText("pass-$id")
        findViewById<EditText>(R.id.et_sign_up_mobile_dial).setText("82")
        findViewById<EditText>(R.id.et_sign_up_mobile_number).setText(number)
    }

    /** Asks for the SMS code and returns the one the server "sent". */
    private fun SignUpActivity.requestSms(number: String): String {
        findViewById<android.view.View>(R.id.btn_sign_up_request_sms).performClick()
        // The server prints each code as "SMS 82 <number>: <code>". The test waits for that line
        // and then for the confirmation alert, so both the request and the app's handling of the
        // reply have finished.
        waitFor("SMS") { server.output.any { it.startsWith("SMS 82 $number: ") } }
        waitFor("sent alert") { latestDialogMessage() == "인증번호를 보냈습니다" }
        // last picks the newest matching line, so a second request for the same number returns the
        // fresh code. The code is the final space-separated token.
        return server.output.last { it.startsWith("SMS 82 $number: ") }.substringAfterLast(' ')
    }

    @Test
    fun signUpWithSmsCodeLandsOnMainScreenSignedIn() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        activity.fill("carol", "1055550000")
        val code = activity.requestSms("1055550000")
        activity.findViewById<EditText>(R.id.et_sign_up_sms_code).setText(code)
        activity.findViewById<android.view.View>(R.id.btn_sign_up).performClick()
        // nextStartedActivity removes what it returns, so the wait succeeds only if the first
        // screen started is MainActivity.
        waitFor("main screen") { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        // "3" is the member index the server gives the new account from its copied data.
        assertEquals("3", AppPreference.getLoginIdx(app))
        assertTrue(AppPreference.getSessionToken(app)!!.isNotEmpty())
        // The first-start flag is cleared. StartTest shows that with this flag off the splash
        // opens sign-in instead of sign-up.
        assertFalse(AppPreference.isFirstStart(app)!!)
    }

    @Test
    fun wrongCodeAndTakenIdShowTheServersMessage() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        activity.fill("dave", "1066660000")
        val code = activity.requestSms("1066660000")
        // This picks whichever of two fixed codes differs from the real one, so the code sent is
        // always wrong.
        activity.findViewById<EditText>(R.id.et_sign_up_sms_code).setText(if (code == "000000") "111111" else "000000")
        activity.findViewById<android.view.View>(R.id.btn_sign_up).performClick()
        waitFor("wrong code message") { latestDialogMessage() == "인증번호가 맞지 않습니다" }

        // The form is refilled with an id that already exists in the server's data, and a new
        // correct code is requested for the same number.
        activity.fill("alice", "1066660000")
        activity.findViewById<EditText>(R.id.et_sign_up_sms_code).setText(activity.requestSms("1066660000"))
        activity.findViewById<android.view.View>(R.id.btn_sign_up).performClick()
        waitFor("taken id message") { latestDialogMessage() == "이미 사용 중인 아이디입니다" }
        assertNull(shadowOf(activity).nextStartedActivity)
        // After both failures no screen was started and the session token is still the empty
        // string.
        assertEquals("", AppPreference.getSessionToken(app))
    }

    @Test
    fun emptyFieldStopsSignUpBeforeAnythingIsSent() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // Only the mobile number is left empty; the id and password are filled.
        activity.fill("erin", "")
        activity.findViewById<android.view.View>(R.id.btn_sign_up_request_sms).performClick()
        // Validation shows its alert without any network step, so a single looper step is enough.
        idle()
        assertEquals("휴대폰 번호를 입력해 주세요", latestDialogMessage())
        // The failed field gets the focus.
        assertTrue(activity.findViewById<EditText>(R.id.et_sign_up_mobile_number).isFocused)
        // The server logs request paths. No line ending in /authcodeSms shows the SMS request was
        // never sent.
        assertFalse(server.output.any { it.endsWith("/authcodeSms") })
    }

    @Test
    fun signInChecksPasswordThenStoresTheLogin() {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_sign_in_id).setText("bob")
        activity.findViewById<EditText>(R.id.et_sign_in_pw).setText("wrong")
        activity.findViewById<android.view.View>(R.id.btn_sign_in).performClick()
        // A wrong password for an existing member produces the server's error message, and no
        // screen is started.
        waitFor("wrong password message") { latestDialogMessage() == "아이디 또는 비밀번호가 맞지 않습니다" }

        // The correct password follows the "<id>-pass" pattern of the server's member data, the
        // same pattern signIn in the test support uses.
        activity.findViewById<EditText>(R.id.et_sign_in_pw).setText("bob-pass")
        activity.findViewById<android.view.View>(R.id.btn_sign_in).performClick()
        waitFor("main screen") { shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        // Bob's member index from the server data is stored as the login.
        assertEquals("2", AppPreference.getLoginIdx(app))
    }

    @Test
    fun signOutFromTheDrawerClearsTheLogin() {
        // A signed-in state is written straight to the preferences, so the drawer shows the
        // sign-out title from the start without a login round trip.
        AppPreference.setIsFirstStart(app, false)
        AppPreference.setLoginIdx(app, "1")
        AppPreference.setSessionToken(app, "token")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val menu = main.findViewById<NavigationView>(R.id.main_nav_view).menu
        assertEquals("로그아웃", menu.findItem(R.id.main_nav_member_menu_02).title)
        main.onNavigationItemSelected(menu.findItem(R.id.main_nav_member_menu_02))
        assertEquals("로그아웃 하시겠습니까?", latestDialogMessage())
        clickDialog(POSITIVE)
        // Confirming clears the login index and the session token to empty strings, and the drawer
        // item's title switches back to sign-in.
        assertEquals("", AppPreference.getLoginIdx(app))
        assertEquals("", AppPreference.getSessionToken(app))
        assertEquals("로그인", menu.findItem(R.id.main_nav_member_menu_02).title)
        // signed out, the same item now opens sign-in
        main.onNavigationItemSelected(menu.findItem(R.id.main_nav_member_menu_02))
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
