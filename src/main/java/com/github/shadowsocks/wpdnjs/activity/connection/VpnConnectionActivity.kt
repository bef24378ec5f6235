/*
 * Shows the traffic of the running VPN connection and lets the user switch servers or disconnect.
 * onCreate binds a ShadowsocksConnection with this activity as its callback, so trafficUpdated
 * writes the received and sent totals, formatted by byteCalculation, into two text views;
 * onDestroy unbinds it. The current server comes from mainActivity: the list button opens
 * GetApiVpnListActivity for a result, and onActivityResult hands the chosen item back to
 * mainActivity and refreshes the button label. Wherever mainActivity is null the screen finishes;
 * otherwise leaving goes through a yes/no dialog whose yes returns RESULT_OK.
 */
package com.github.shadowsocks.wpdnjs.activity.connection

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import com.github.shadowsocks.MainActivity
import com.github.shadowsocks.R
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.connection.rv.RvVpnConnectionAdAdapter
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.GetApiVpnListActivity
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.Dlog
import java.text.DecimalFormat
import java.util.Timer
import java.util.TimerTask
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

class VpnConnectionActivity : BaseNativeActivity(), ShadowsocksConnection.Callback {
    private var rvVpnConnectionAdAdapter: RvVpnConnectionAdAdapter? = null

    private var timer: Timer? = null

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
    }

    override fun onServiceConnected(service: IShadowsocksService) {
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        super.trafficUpdated(profileId, stats)
        Dlog.e("stats.rxTotal ${stats.rxTotal}")
        Dlog.e("stats.txTotal ${stats.txTotal}")

        // The totals are Long byte counts, turned into strings because byteCalculation parses its
        // input as text.
        findViewById<TextView>(R.id.tv_vpn_connection_rx_total).text = byteCalculation(stats.rxTotal.toString())
        findViewById<TextView>(R.id.tv_vpn_connection_tx_total).text = byteCalculation(stats.txTotal.toString())

    }

    override fun trafficPersisted(profileId: Long) {
        super.trafficPersisted(profileId)
    }

    override fun onServiceDisconnected() {
        super.onServiceDisconnected()
    }

    override fun onBinderDied() {
        super.onBinderDied()
    }

    private val handler = Handler()
    /**
     * Built as a field initializer, so it exists before onCreate calls setConnectionInfo and stays
     * until onDestroy disconnects it.
     */
    private val connection = ShadowsocksConnection(handler, true)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            MainActivity.DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST -> {
                if (resultCode == RESULT_OK && data != null) {
                    // The request code is the one used to open GetApiVpnListActivity; the result
                    // is expected to carry "select_vpn_item", as the !! below requires it.
                    val vpnServerListItemDTO: VpnServerListItemDTO? = data.getParcelableExtra("select_vpn_item")

                    Dlog.e("vpnServerListItemDTO.toString() : ${vpnServerListItemDTO!!.toString()}")
                    // The selection is applied only while mainActivity exists; otherwise the
                    // returned item is dropped and the screen closes.
                    if(mainActivity != null) {
                        mainActivity!!.setCurrentSelectVpn(vpnServerListItemDTO)
                        setCurrentServerName()
                    }else{
                        finish()
                    }

                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag and the live-activity registration are undone in onDestroy, which keeps the two
        // in step.
        isShowVpnConnectionActivity = true
        addLiveActivity(this)
        setContentView(R.layout.activity_vpn_connection)
        setConnectionInfo()
        reConnectedWidget()



    }

    private fun setConnectionInfo() {

        // Passing this as the callback routes state, service and traffic events to the overrides
        // above.
        connection.connect(this, this)

        // Set after connect; onDestroy puts it back to 0 once the connection is released.
        connection.bandwidthTimeout = 500
    }

    private fun reConnectedWidget() {
        setBtn()
        setCurrentServerName()
    }
    private fun setCurrentServerName(){
        // Without mainActivity there is no selection to show, so the screen closes.
        if (mainActivity == null) {
            finish()
            return
        }
        findViewById<TextView>(R.id.btn_vpn_connection_list).text = mainActivity!!.name
    }
    private fun setBtn() {
        findViewById<TextView>(R.id.btn_vpn_connection_disconnect).setOnClickListener {
            stopVpnService()
        }
        findViewById<TextView>(R.id.btn_vpn_connection_list).setOnClickListener {
            if(mainActivity != null) {
                val vpnList: Intent = Intent(m_Context, GetApiVpnListActivity::class.java)
                // The current id goes to the list screen; the chosen item comes back through
                // onActivityResult with the same request code.
                vpnList.putExtra("select_vpn_unique_id", mainActivity!!.id)
                startActivityForResult(vpnList, MainActivity.DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST)
            }else{
                finish()
            }

        }
    }


    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
    }


    private fun stopVpnService() {
        // The disconnect button reuses the back path, so both end at the same confirmation dialog.
        onBackPressed()
    }

    override fun onBackPressed() {
        // super.onBackPressed is not called, so back alone never closes the screen; only the yes
        // handler finishes it, and the no handler does nothing.
        CommFunc.AppControl.show2BtnAlert(
            m_Context, "VPN을 끊겠습니까? 하시겠습니까?", "예",
            { _, _ ->
                setResult(RESULT_OK)
                finish()
            }, "아니요"
        ) { dialog, which -> }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
        connection.disconnect(this)
        connection.bandwidthTimeout = 0

        isShowVpnConnectionActivity = false
    }

    private var pingInterval = 1000L
    /**
     * Runs updateTraffic at once and then every pingInterval milliseconds on the Timer's own
     * thread, not the main thread.
     */
    private fun startUpdateTraffic() {
        timer = Timer()

        val updateTrafficTask = object : TimerTask() {
            override fun run() {
                updateTraffic()
            }
        }

        timer?.schedule(updateTrafficTask, 0, pingInterval)
    }

    private fun updateTraffic() {
        Dlog.e("testState ${ShadowsocksConnection.testState}")
        Dlog.e("testProfileName ${ShadowsocksConnection.testProfileName}")
        Dlog.e("testMsg ${ShadowsocksConnection.testMsg}")
        Dlog.e("testTrafficStats ${ShadowsocksConnection.testTrafficStats!!.txTotal}")
    }

    // Formats a byte count using 1024-based units
    fun byteCalculation(bytes: String): String {
        var s = arrayOf("bytes", "KB", "MB", "GB", "TB", "PB")
        var retFormat = "0"
        // Throws NumberFormatException on text that is not a number; trafficUpdated passes
        // Long.toString output.
        var size = bytes.toDouble()
        // Zero is handled apart because ln(0) is negative infinity; the string compare matches the
        // "0" that Long.toString produces.
        if(bytes != "0"){

            // idx is the power of 1024 at or below size: for 1536, ln(1536)/ln(1024) is about
            // 1.06, giving 1, and 1536/1024 = 1.5 yields "1.5 KB"; 500 gives idx 0 and "500
            // bytes".
            var idx = floor (ln(size) / ln(1024.0)).toInt()
            // Groups thousands and keeps at most two decimals, so 1.2345 formats as "1.23", with
            // separators from the default locale.
            var df = DecimalFormat("#,###.##")
            var ret = size / 1024.0.pow(idx)
            retFormat = df.format(ret) + " " + s[idx]
        }else{
            retFormat = retFormat + " " + s[0]
        }

        return retFormat
    }
}
