/*
 * Shows the servers stored in Room with isUserAdd true in a RecyclerView, lets the user pick one,
 * and returns it to the caller as the activity result. One ArrayList is shared with the adapter,
 * and it is only changed on the UI thread: it is reloaded on every resume and shrunk after a
 * confirmed delete. Database work runs on plain background threads, and the results are posted
 * back with runOnUiThread. Insert and modify open UserAddVpnFormatActivity with a
 * UserAddFormatModeDTO. Their changes show up through the reload in onResume. The lateinit adapter
 * is built only when isResumeReSet() is true, and the list refresh reads it, so setRecyclerView
 * must have run before the first load finishes.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list.useradd

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseActivity
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity.UserAddVpnFormatActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity.data.UserAddFormatModeDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.rv.UserAddVpnServerListAdapter
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.rv.UserAddVpnServerListClickListener
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.room.AppRoomDatabase

class UserAddVpnListActivity : BaseNativeActivity(), View.OnClickListener {

    /**
     * Any view id other than the one listed falls through with no action.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            kr.one.vpn.old.android.R.id.iv_vpn_list_btn_back -> finish()
        }
    }

    companion object {
        /**
         * Result extra key holding the chosen VpnServerListItemDTO, set in clickedItemPosition.
         */
        const val DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM = "select_vpn_item"
        /**
         * Intent extra key read in getIntentData, giving the id of the currently selected server.
         */
        const val DEF_INTENT_EXTRA_KEY_SELECT_VPN_ID = "select_vpn_unique_id"
    }

    /**
     * After a load, this holds the index of the last user-added row. For example, three rows leave
     * it at 2. An empty query leaves its previous value.
     */
    var currentItemPosition: Int = 0
    private lateinit var vpnServerListAdapter: UserAddVpnServerListAdapter
    /**
     * Stays -1 when the caller sends no id. It is handed to the adapter as is.
     */
    var selectVpnServerId: Long = -1
    /**
     * This is the same instance the adapter renders, so clearing or adding here changes the
     * adapter's data directly.
     */
    private var arrayList = ArrayList<VpnServerListItemDTO>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_add_vpn_list)
        // Paired with destroyLiveActivity in onDestroy.
        addLiveActivity(this)
        getIntentData()


    }

    private fun getIntentData() {

        selectVpnServerId = intent.getLongExtra(
                DEF_INTENT_EXTRA_KEY_SELECT_VPN_ID, -1
        )

    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
        // When true, a new adapter is built around the same arrayList and the click listeners are
        // wired again.
        if (isResumeReSet()) {
            reConnectedWidget()
        }
        // Runs on every resume, so rows added or edited in UserAddVpnFormatActivity appear on
        // return.
        loadUserAddVpnList()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        setRecyclerView()
        setBackBtn()
        setToolbarBtn()
    }

    private fun setToolbarBtn() {
        findViewById<ImageView>(R.id.btn_vpn_list_call_qr).setOnClickListener {
            callCreateQrCamera()
        }
        findViewById<ImageView>(R.id.btn_vpn_list_insert_user).setOnClickListener {
            insertUserBtn()
        }


    }

    private fun loadUserAddVpnList() {
        Thread(
                object : Runnable {
                    override fun run() {
                        // The Room query runs on this worker thread into a new list. The adapter's
                        // arrayList is cleared and refilled on the UI thread with the notify, so a
                        // reload never duplicates rows.
                        val loadedList = ArrayList<VpnServerListItemDTO>()
                        addUserAddServerList(loadedList)
                        runOnUiThread {
                            arrayList.clear()
                            arrayList.addAll(loadedList)
                            vpnServerListAdapter.notifyDataSetChanged()
                        }
                    }

                }
        ).start()

    }

    internal fun addUserAddServerList(list: ArrayList<VpnServerListItemDTO>) {
        val instance = AppRoomDatabase.getInstance(m_Context)!!
        // The index comes from the query result. Because the list starts empty, it matches the
        // row's index in arrayList.
        instance.vpnServerDao().selectAllByIsUserAdd(true).forEachIndexed { position, vpnServerItem ->
            list.add(
                    VpnServerListItemDTO(
                            isAds = false,
                            isUserAdd = true,
                            position = position,
                            countryKind = vpnServerItem.countryKind,
                            name = vpnServerItem.title,
                            id = vpnServerItem.id,
                            host = vpnServerItem.ip,
                            port = vpnServerItem.port,
                            pw = vpnServerItem.password,
                            method = vpnServerItem.method,
                            pluginName = "none",
                            timestamp = 1000000
                    )
            )
            // This is assigned from the worker thread, once per row, so the last row's index is
            // the one that remains.
            currentItemPosition = position
        }

    }

    /**
     * Appends straight to arrayList, with positions offset past the user rows. If
     * currentItemPosition is 2, the first row here gets 2 + 0 + 1 = 3.
     */
    private fun addServerApiList() {
        val instance = AppRoomDatabase.getInstance(m_Context)!!
        // positions continue after the user-added servers
        instance.vpnServerDao().selectAllByIsUserAdd(false).forEachIndexed { position, vpnServerItem ->
            arrayList.add(
                    VpnServerListItemDTO(
                            isAds = false,
                            isUserAdd = false,
                            position = currentItemPosition + position + 1,
                            countryKind = vpnServerItem.countryKind,
                            name = vpnServerItem.title,
                            id = vpnServerItem.id,
                            host = vpnServerItem.ip,
                            port = vpnServerItem.port,
                            pw = vpnServerItem.password,
                            method = vpnServerItem.method,
                            pluginName = "none",
                            timestamp = 1000000
                    )
            )
        }
    }

    private fun callCreateQrCamera() {

        val msg =
                resources.getString(R.string.tip_qr_camera_activity)

        // The camera is started with the tip text before qrCameraListener is assigned.
        super.startQrCamera(msg)
        super.qrCameraListener = (object : BaseActivity.QrCameraListener {
            override fun captureQrCodeData(qrCaptureData: String) {

            }

            override fun error(errorLog: String) {

            }
        })
    }

    /**
     * Opens the format screen in add mode: isModifyMode is false and every field is null. It uses
     * the same "format_mode_data" key as the modify path.
     */
    private fun insertUserBtn() {
        val callUserAddVpnFormat = Intent(m_Context, UserAddVpnFormatActivity::class.java)
        callUserAddVpnFormat.putExtra(
                "format_mode_data",
                UserAddFormatModeDTO(
                        isModifyMode = false,
                        id = null,
                        name = null,
                        host = null,
                        port = null,
                        password = null,
                        method = null
                )
        )
        // Started without a result. The new row appears through the reload in onResume.
        startActivity(
                callUserAddVpnFormat
        )
    }

    private fun setBackBtn() {
        findViewById<ImageView>(R.id.iv_vpn_list_btn_back).setOnClickListener {
            finish()
        }
    }

    /**
     * The adapter receives this activity, the shared arrayList, the row callbacks and
     * selectVpnServerId.
     */
    private fun setRecyclerView() {

        vpnServerListAdapter = UserAddVpnServerListAdapter(
                this,
                arrayList, object : UserAddVpnServerListClickListener {
            // Position indexes arrayList directly, so the adapter's positions must match list
            // indices.
            override fun clickedItemPosition(position: Int) {

                // item click
                val vpnServerListItemDTO = arrayList[position]

                val selectIntent = Intent()
                selectIntent.putExtra(
                        UserAddVpnListActivity.DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM,
                        vpnServerListItemDTO
                )
                // RESULT_OK with the row under DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM. Finishing
                // right after delivers the result to the caller.
                setResult(
                        Activity.RESULT_OK,
                        selectIntent
                )
                finish()

            }

            // Only asks for confirmation. Nothing changes unless OK is pressed, and the cancel
            // listener does nothing.
            override fun clickedUserAddDeleteBtn(position: Int) {

                val context = m_Context
                val msg = resources.getString(R.string.vpn_list_user_add_click_delete_msg)
                val positiveBtnText = resources.getString(R.string.ok)
                val positiveListener = DialogInterface.OnClickListener { _, _ ->
                    // ok btn.
                    // The row is read on the UI thread when OK is pressed, not when the delete
                    // button was tapped. The id must be non-null or the assertion below throws.
                    val userAddVpnItem = arrayList[position]
                    Thread(
                            object : Runnable {
                                override fun run() {

                                    val userAddVpnItemId = userAddVpnItem.id

                                    val instance = AppRoomDatabase.getInstance(m_Context)!!
                                    instance.vpnServerDao().deleteById(userAddVpnItemId!!)

                                    // The row leaves the list on the UI thread only after the
                                    // database delete, so the list keeps matching the stored rows.
                                    runOnUiThread {
                                        // The row is removed by object reference, captured before
                                        // the thread started, rather than by position.
                                        arrayList.remove(userAddVpnItem)
                                        vpnServerListAdapter.notifyDataSetChanged()
                                    }

                                }
                            }
                    ).start()

                }
                val negativeBtnText = resources.getString(R.string.cancel)
                val negativeListener = DialogInterface.OnClickListener { _, _ -> }
                // Both button labels and listeners go to CommFunc.AppControl.show2BtnAlert in
                // positive-then-negative order.
                CommFunc.AppControl.show2BtnAlert(
                        context, msg, positiveBtnText, positiveListener, negativeBtnText,
                        negativeListener
                )
            }

            // Opens the format screen in modify mode, pre-filled from the tapped row. The row's pw
            // field goes into password.
            override fun clickedUserAddModifyBtn(position: Int) {

                val vpnFormatIntent = Intent(m_Context, UserAddVpnFormatActivity::class.java)

                val vpnServerListItemDTO = arrayList[position]
                vpnFormatIntent.putExtra(
                        "format_mode_data",
                        UserAddFormatModeDTO(
                                isModifyMode = true,
                                id = vpnServerListItemDTO.id,
                                name = vpnServerListItemDTO.name,
                                host = vpnServerListItemDTO.host,
                                port = vpnServerListItemDTO.port,
                                password = vpnServerListItemDTO.pw,
                                method = vpnServerListItemDTO.method
                        )
                )

                startActivity(vpnFormatIntent)

            }
        },
                selectVpnServerId
        )

        // The adapter is attached before the LinearLayoutManager is set on the same RecyclerView.
        findViewById<RecyclerView>(R.id.rv_vpn_list).adapter = vpnServerListAdapter
        findViewById<RecyclerView>(R.id.rv_vpn_list).layoutManager = LinearLayoutManager(this)

    }


}
