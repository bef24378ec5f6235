/*
 * Handles VIEW intents whose data URI carries an action query parameter, and either switches the
 * app's API server or forwards a recommendation index to MainActivity. onCreate registers the
 * activity and reads the link straight away, while onResume and onDestroy keep
 * BaseNativeActivity's live-activity bookkeeping in step. For change_api_base_url, the base_url
 * parameter is decoded and shown in a confirm dialog. Only on OK is it saved, the device info
 * objects rebuilt and every activity replaced by a fresh MainActivity. For add_recommend, the
 * recommend_idx string goes to MainActivity as the recommend_info extra.
 */
package com.github.shadowsocks.wpdnjs.activity.scheme

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.github.shadowsocks.MainAppCls
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.comm.Base64Util
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.Core_DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.data.AppPreference

class SchemeActivity : BaseNativeActivity() {

    companion object {
        /**
         * Values of the action query parameter that getSchemeData compares against; for any other
         * action neither branch runs and nothing happens.
         */
        val DEF_SCHEME_ACTION_VALUE_CHANGE_API_BASE_URL = "change_api_base_url"
        val DEF_SCHEME_ACTION_VALUE_ADD_RECOMMEND = "add_recommend"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addLiveActivity(this)
        // The link is read once here, so it is acted on only when the activity is created, not
        // each time it resumes.
        getSchemeData()
    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
        if (isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
    }

    private fun getSchemeData() {

        // 전달된 스키마를 action 값에 따라 분기 처리.
        if (Intent.ACTION_VIEW == intent.getAction()) {
            val uri: Uri? = intent.getData()
            if (uri != null) {
                val action: String? = uri.getQueryParameter("action")
                if (action == DEF_SCHEME_ACTION_VALUE_CHANGE_API_BASE_URL) {
                    // Base URL 변경
                    var base_url: String? = uri.getQueryParameter("base_url")
                    Dlog.e("base_url "+base_url)
                    val b64: Base64Util = Base64Util()
                    // A link without the base URL is ignored.
                    if (base_url == null) {
                        finish()
                        return
                    }
                    // The query value is replaced by Base64Util's decode result before it is
                    // logged and put into the confirm message.
                    base_url = b64.decode(base_url)

                    Dlog.e("base_url "+base_url)
                    // Any page or app can open this link, so the new API server is used only after
                    // the user has seen its address and agreed; cancel keeps the current one.
                    val new_base_url: String = base_url
                    CommFunc.AppControl.show2BtnAlert(this,
                            getString(R.string.scheme_ask_change_base_url, new_base_url),
                            getString(R.string.ok),
                            DialogInterface.OnClickListener { _, _ ->
                                AppPreference.setApiBaseUrl(this,new_base_url)
                                Dlog.e("base_url "+new_base_url)

                                // Both device-info holders are re-initialised only after
                                // setApiBaseUrl has stored the new value, so they are rebuilt with
                                // the preference already changed.
                                DeviceInfo.initDeviceInfo(getApplicationContext())
                                Core_DeviceInfo.initDeviceInfo(getApplicationContext())

                                var act:MainAppCls = getApplicationContext() as MainAppCls
                                // Closes all running activities and starts MainActivity anew, so
                                // no screen opened before the switch stays on the back stack.
                                act.allActivityFinishAndStartActivity(Intent(this, com.github.shadowsocks.MainActivity::class.java))
                            },
                            getString(R.string.cancel),
                            DialogInterface.OnClickListener { _, _ -> finish() })
                }else if(action == DEF_SCHEME_ACTION_VALUE_ADD_RECOMMEND){
                    // 권장 사이트 추가
                    var recommend_idx: String? = uri.getQueryParameter("recommend_idx")
                    // Without recommend_idx nothing is forwarded and this activity is not finished
                    // here.
                    if(recommend_idx != null){
                        val mainActivityIntent = Intent(this, com.github.shadowsocks.MainActivity::class.java)

                        // The index is passed on as the raw query string, undecoded, under the
                        // recommend_info key.
                        mainActivityIntent.putExtra("recommend_info", recommend_idx)
                        startActivity(mainActivityIntent)
                        finish()
                    }
                }
            }
        }
    }
}
