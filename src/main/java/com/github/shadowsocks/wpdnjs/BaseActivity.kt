/*
 * Serves as the base for the app's activities, with lifecycle bookkeeping, activity registration
 * and shared UI helpers. The pause and restart callbacks keep flags that let a subclass tell in
 * onResume whether to rebuild its screen. Activities join and leave the application's stack
 * through MainAppCls. For scanning, startQrCamera asks for CAMERA through PermissionsManager and
 * callQrCamera then launches the scanner. onActivityResult turns the scanned text into a VIEW
 * intent. onRequestPermissionsResult passes permission results to PermissionsManager so the action
 * registered in startQrCamera can receive them.
 */
package com.github.shadowsocks.wpdnjs

import android.Manifest
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.anthonycr.grant.PermissionsManager
import com.anthonycr.grant.PermissionsResultAction
import com.github.shadowsocks.MainAppCls
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.activity.qr.QrCameraActivity
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.google.zxing.integration.android.IntentIntegrator

/**
 *  @ BaseActivity
 *  - 모든 엑티비티 생성자용 베이스 엑티비티
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Created on the first callProgressDialog and reused after that; disableProgressDialog only
     * dismisses it, so the same instance is shown again next time.
     */
    private var progressDialog: ProgressDialog? = null

    var qrCameraListener: QrCameraListener? = null
    interface QrCameraListener {
        fun captureQrCodeData(qrCaptureData: String)
        fun error(errorLog: String)
    }

    private val DEF_QR_CODE_KEY_CHANGE_BASE_URL = "[QR_change_base_url]"
    private val DEF_QR_CODE_KEY_SEND_QR_DATA = "[QR_send_qr_data]"
    private val DEF_INTENT_KEY_ON_RESUME_UI_RE_SET = "on_resume_ui_re_set"


    /**
     * Assigned only in setCurrentActivity; since it is lateinit, reading it before that call
     * throws.
     */
    lateinit var m_Context : Context
    /**
     * Set in onPause and used up by the next onResume, so userOnResumeActivity runs once per
     * pause.
     */
    private var isOnPause: Boolean = false
    /**
     * True on first launch, cleared by every onPause, and reloaded from isResumeStartOnOff in
     * onRestart; e.g. with the extra set to true it goes true, false, true across launch, stop and
     * restart.
     */
    private var isResumeStart = true
    private var isResumeStartOnOff: Boolean = false


    var strLoginToken : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is absent this is false, so a screen coming back from stop reports false
        // from isResumeReSet unless setResumeStartOnOff changes it.
        isResumeStartOnOff = intent.getBooleanExtra(DEF_INTENT_KEY_ON_RESUME_UI_RE_SET, false)
    }

    override fun onResume() {
        super.onResume()
        // Starts false, so the first onResume after creation skips the hook; only a resume that
        // follows an onPause reaches it.
        if (isOnPause) {
            isOnPause = false
            userOnResumeActivity()
        }

        if (isOnPause) {
            initWidget()
        }
    }

    override fun onPause() {
        super.onPause()
        isResumeStart = false
        isOnPause = true
    }

    open fun userOnResumeActivity() {

    }

    fun initWidget(){

    }

    /**
     * Subclasses such as DummyActivity read this in onResume to decide whether to rebuild their
     * widgets.
     */
    fun isResumeReSet(): Boolean {
        return isResumeStart
    }

    fun setResumeStartOnOff(resumeStartOnOff: Boolean){
        this.isResumeStartOnOff = resumeStartOnOff
    }

    /*
        엑티비티가 다시 시작될 때 isResumeStartOnOff 값으로 onResume 에서의 화면 재설정 여부를 정한다.
     */
    override fun onRestart() {
        super.onRestart()
        // onRestart runs only after onStop, so a resume after a pause without a stop keeps
        // isResumeStart false.
        this.isResumeStart = isResumeStartOnOff
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A scan result is handled here; any other result goes to super once, in the else below.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null when the request code is not the scanner's; contents is
        // null when the scan was cancelled.
        if (result != null) {
            if (result.contents != null) {
                val strContents = result.contents
                if (!TextUtils.isEmpty(strContents)) {

                    // QR 에서 넘어온 스트링을 확인해 보자.
                    Dlog.e("strContents : $strContents")

                    // The scanned text becomes the intent data, so an http URL, for example, opens
                    // in a browser.
                    val intent : Intent = Intent(Intent.ACTION_VIEW, Uri.parse(strContents))
                    // Plain text that no app can open is ignored.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Dlog.e("no activity for : $strContents")
                    }

                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The application object must be MainAppCls, because applicationContext is cast to it.
     */
    fun addLiveActivity(activity : BaseActivity){
        (applicationContext as MainAppCls).addActivityStack(activity)
    }

    fun setCurrentActivity(currentActivity : BaseActivity){
        m_Context = currentActivity
        // Records only the simple class name, such as "DummyActivity".
        MainAppCls.m_currentActivity = currentActivity.javaClass.getSimpleName()
    }

    fun destroyLiveActivity(activity : BaseActivity){
        (applicationContext as MainAppCls).finishActivityStack(activity)
    }

    /**
     * <pre>
     * Desc : 중복 요청을 방지하는 프로그래스 뷰
     * Name : callProgressDialog
     * Param : strMsg
     * Return : void
     * </pre>
     */
    fun callProgressDialog(strMsg : String){
        if (progressDialog == null){
            progressDialog = ProgressDialog(this)
        }
        progressDialog?.setIndeterminate(true)
        progressDialog?.setMessage(strMsg)
        // The back key cannot close it, so the caller must end it with disableProgressDialog.
        progressDialog?.setCancelable(false)
        progressDialog?.show()
    }

    fun disableProgressDialog(){
        // Before the first callProgressDialog there is no dialog, and this does nothing.
        if (progressDialog!=null) progressDialog?.dismiss()
    }


    fun startQrCamera(qrCameraTip : String){
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, arrayOf(Manifest.permission.CAMERA), object : PermissionsResultAction() {
            override fun onGranted() {
                callQrCamera(qrCameraTip)
            }

            // If the camera is denied, nothing happens and no scan starts.
            override fun onDenied(permission: String) {
            }
        })
    }

    private fun callQrCamera(qrCameraTip : String) {
        val intentIntegrator = IntentIntegrator(this)
        // Accepts every barcode type, not only QR; the result comes back through onActivityResult.
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
        intentIntegrator.setPrompt(qrCameraTip)
        intentIntegrator.setCameraId(0)
        intentIntegrator.setOrientationLocked(true)
        intentIntegrator.setBeepEnabled(false)
        intentIntegrator.setCaptureActivity(QrCameraActivity::class.java)
        intentIntegrator.initiateScan()
    }

    /**
     * Loading 화면 설정용
     * @param isShow - true   : 전용 layout 을 보여주고 터치 막기.
     *               - false  : 전용 layout 을 GONE 하고, 터치 락 풀기.
     */
    fun showLoading(isShow: Boolean) {
            // The UI work is posted to the main thread, so this can also be called from background
            // callbacks.
            this.runOnUiThread {
                // If the current layout has no loading view, this returns without doing anything.
                val li_inc_loading_view = findViewById<LinearLayout>(R.id.li_inc_loading_view) ?: return@runOnUiThread

                // The empty listener takes the taps, so views under the overlay get no touches
                // while it is visible.
                li_inc_loading_view.setOnClickListener(View.OnClickListener { })
                if (isShow) {
                    li_inc_loading_view.visibility = View.VISIBLE
                } else {
                    li_inc_loading_view.visibility = View.GONE
                }
            }
    }

    fun setFocusByEditText(editText: EditText) {
        editText.setFocusableInTouchMode(true)
        editText.requestFocus()
        val lManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        lManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }
}
