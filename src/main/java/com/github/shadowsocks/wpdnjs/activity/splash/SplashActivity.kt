/*
 * Drives the launch screen: each qualifying resume makes sure a UID is stored, then asks the
 * server about updates and routes to sign-up, sign-in or the main screen. setUID fetches a UID
 * only when none is saved, and getUID moves on to checkVersion whether its request parses or
 * fails. checkVersion either shows an update dialog or calls startApp, which opens the next screen
 * and finishes this one. Alongside, a Timer kept in the timer field reveals a QR-camera button
 * after a delay; it is replaced on each resume and cancelled in onDestroy.
 */
package com.github.shadowsocks.wpdnjs.activity.splash

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import com.android.volley.VolleyError
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.activity.sign.up.SignUpActivity
import com.github.shadowsocks.wpdnjs.activity.splash.gson.getuid.GetUID
import com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck.VersionCheckGson
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask

class SplashActivity : BaseNativeActivity() {

    /**
     * Holds the pending button timer; null until the first resume that reaches reConnectedWidget.
     */
    private var timer: Timer? = null
    /**
     * Delay in seconds; multiplied by 1000 when scheduling, so the button appears 7000 ms after
     * each schedule.
     */
    private val showBtnTime: Long = 7


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        addLiveActivity(this)
    }


    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)

        if (isResumeReSet())
        {
            reConnectedWidget()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
        // Cancels a pending timer so its task cannot run against this activity's views after
        // destruction.
        stopShowQrCameraBtn()
    }


    /** 회면 Resume 마다 호출되는 부분
     * 최초 스플래시가 나온 후 7초가 지나면 화면에는 사용자가 임의로 눌러서 어드레스를 설정하는 버튼이 나오고에 활성화 된다.
     *
     * */
    private fun reConnectedWidget()
    {
        // 사용자가 어플을 최초로 실행했는지를 검사한다.
        setUID()

        // 스플래시가 구동 된 후 7초 후에 수동으로 base url을 변경 할 수 있는 버튼을 활성화 한다.
        startShowQrCameraBtn()
    }






    private fun setUID()
    {
        // A null or empty saved UID sends the flow through the server request first; otherwise it
        // goes straight to the version check.
        val preferenceUID = AppPreference.getUid(m_Context)
        if (TextUtils.isEmpty(preferenceUID))
        {
            getUID()
        } else
        {
            checkVersion()
        }
    }

    private fun getUID()
    {
        CustomVolley(m_Context, AppScheme.GetUID.URL, object : CustomVolleyResponse
        {
            override fun response(response: String)
            {
                val getuid = Gson().fromJson(response, GetUID::class.java)
                val code = getuid.code
                if (getuid.isResult)
                {
                    // Only the S001 code stores a UID; a successful result with any other code
                    // stores nothing.
                    if (code == AppScheme.GetUID.ResultValue.S001)
                    {
                        // data must be present when the code is S001, or the non-null assertion
                        // throws.
                        val uid = getuid.data!!.uid
                        if (uid == null)
                        {
                            // A missing uid is stored as this fixed text, so a later resume finds
                            // a non-empty UID and skips the request.
                            AppPreference.setUid(m_Context, "test_null")
                        } else
                        {
                            AppPreference.setUid(m_Context, uid)
                        }
                    }
                } else
                {
                    if (code == AppScheme.GetUID.ResultValue.E999)
                    {
                        AppPreference.setUid(m_Context, "")
                    }
                }

                // Runs after any parsed response.
                checkVersion()
            }

            // A failed request goes on to the version check as well.
            override fun error(volleyError: VolleyError)
            {
                checkVersion()
            }
        }).callRequest()
    }


    private fun checkVersion()
    {
        CustomVolley(m_Context, AppScheme.VersionCheck.URL, object : CustomVolleyResponse
        {
            override fun response(response: String)
            {
                val result = Gson().fromJson(response, VersionCheckGson::class.java)
                val code = result.code
                if (result.isResult)
                {
                    if (code == AppScheme.VersionCheck.ResultValue.S001)
                    {
                        val data = result.data!!
                        val update = data.update
                        val updateType = update.updateType
                        val updateUrl = update.updateUrl
                        val updateMsg = update.updateMsg
                        showUpdateMsg(updateMsg, updateUrl, updateType)
                    }
                } else
                {
                    // Any unsuccessful result skips the dialog and routes straight into the app.
                    startApp()
                }
            }

            override fun error(volleyError: VolleyError)
            {

            }
        }).callRequest()
    }


    // 확인: 업데이트 URL 열기, 취소: RECOM 이면 앱 진행, FORCE 이면 종료
    private fun showUpdateMsg(updateMsg: String?, updateUrl: String?, updateType: String)
    {
        // The OK button only opens the URL and never calls startApp or finish; an updateType other
        // than the two handled strings leaves the cancel button with no branch to run.
        CommFunc.AppControl.show2BtnAlert(m_Context, updateMsg, getString(R.string.ok), DialogInterface.OnClickListener { _, _ -> CommFunc.AppControl.callHttpUrl(m_Context, updateUrl) }, getString(R.string.cancel), DialogInterface.OnClickListener { _, _ ->
            when (updateType)
            {
                "RECOM" -> startApp()
                "FORCE" -> finish()
            }
        })
    }

    private fun startApp()
    {
        val isFirstStart = AppPreference.isFirstStart(m_Context)
        // The stored flag must be non-null or the assertion throws; a true flag opens sign-up
        // regardless of any saved login data.
        if (isFirstStart!!)
        {
            startActivity(Intent(m_Context, SignUpActivity::class.java))
        } else
        {
            val loginIdx = AppPreference.getLoginIdx(m_Context)
            val sessionToken = AppPreference.getSessionToken(m_Context)
            // Sign-in is chosen only when both values are empty; for example a saved loginIdx with
            // an empty token still opens MainActivity.
            if (TextUtils.isEmpty(loginIdx) && TextUtils.isEmpty(sessionToken))
            {
                // 로그인 정보와 세션 key값이 모두 존재하지 않으면 로그인 페이지로 이동한다.
                startActivity(Intent(m_Context, SignInActivity::class.java))
            } else
            {
                // 이미 회원 가입하였기 때문에 사용자는 자동 로그인을 구동 한다.
                startActivity(Intent(m_Context, MainActivity::class.java))
            }
        }
        // Runs for every branch, so the splash leaves the back stack once the next screen starts.
        finish()
    }

    //1. urlPath QR scan start
    private fun startShowQrCameraBtn()
    {
        // Each call replaces the Timer, cancelling the previous one; onDestroy cancels the last.
        stopShowQrCameraBtn()
        // A cancelled Timer cannot schedule again, so a fresh one is created after the previous
        // one is stopped.
        timer = Timer()
        val showBtnTask = object : TimerTask()
        {
            override fun run()
            {
                showQrCameraBtn()
            }
        }
        if (timer != null)
        {
            timer!!.schedule(showBtnTask, showBtnTime * 1000)
        }
    }


    //2. qr 스캔 버튼 생성
    private fun showQrCameraBtn()
    {
        // The TimerTask runs on the Timer's background thread, so the view changes are posted to
        // the main looper.
        Handler(Looper.getMainLooper()).post {
            val activateBtn = findViewById<AppCompatButton>(R.id.btn_splash_change_base_url)
            // The button becomes visible and clickable only here; a click passes the tip string
            // from resources to startQrCamera.
            activateBtn.visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btn_splash_change_base_url)
                    .setOnClickListener(object : View.OnClickListener
                    {
                        override fun onClick(view: View)
                        {
                            startQrCamera(resources.getString(R.string.tip_qr_camera_activity))
                        }
                    })
        }
    }


    private fun stopShowQrCameraBtn()
    {
        timer?.cancel()
    }
}
