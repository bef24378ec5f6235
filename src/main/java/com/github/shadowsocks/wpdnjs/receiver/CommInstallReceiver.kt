/*
 * Receives the Play Store install-referrer broadcast and saves the referrer string in
 * AppPreference. It then sends the referrer as a request parameter through CustomVolley. When the
 * JSON reply, parsed into SendInstallGson, reports a true result, the returned uniq value is
 * stored with AppPreference.setUnique.
 */
package com.github.shadowsocks.wpdnjs.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.android.volley.VolleyError
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.gson.Gson

class CommInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if(intent != null) {
            // A null intent or any other broadcast action is ignored, so nothing is saved or sent.
            if ("com.android.vending.INSTALL_REFERRER" == intent.action) {
                val referrer = intent.getStringExtra("referrer")
                Dlog.e("referrer : " + referrer)
                // The referrer is saved before the request, so it is kept even when the request
                // gets no successful reply.
                AppPreference.setReferrer(context, referrer)

                sendInstall(context, referrer)
            }
        }
    }

    fun sendInstall(context: Context, referrerId:String) {
        CustomVolley(context, AppScheme.GetVersionInfo.URL,object: CustomVolleyResponse{
            override fun response(response: String) {
                val gson = Gson().fromJson(response, SendInstallGson::class.java)

                // With a false result the stored unique value is left unchanged.
                if(gson.isResult){
                    var uniq = gson.data.uniq
                    AppPreference.setUnique(context, uniq)
                }

            }

            override fun error(volleyError: VolleyError) {
            }
        }).addParam(AppScheme.GetVersionInfo.Param.REFERRER, referrerId).callRequest()
    }
}
