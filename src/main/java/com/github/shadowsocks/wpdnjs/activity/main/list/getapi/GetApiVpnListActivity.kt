package com.github.shadowsocks.wpdnjs.activity.main.list.getapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.VolleyError
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.main.gson.vpninfo.VpnServerInfoGson
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv.GetApiVpnServerListAdapter
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.rv.GetApiVpnServerListClickListener
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.github.shadowsocks.wpdnjs.room.AppRoomDatabase
import com.github.shadowsocks.wpdnjs.room.vpn.entity.VpnServerEntity
import com.google.gson.Gson

import java.util.ArrayList

import kr.one.vpn.old.android.R

class GetApiVpnListActivity: BaseNativeActivity(), View.OnClickListener {
    companion object{
        const val DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM = "select_vpn_item"
        const val DEF_INTENT_EXTRA_KEY_SELECT_VPN_ID = "select_vpn_unique_id"
    }

    // 현재 내가 선택한 Item 이 있을경우 값을 가지고 있도록 처리 , -1인 경우 선택한적이 없다고 판단
    var selectVpnServerId = -1L

    /* 리스트 아이템을 처리 하기 위한 ArrayList */
    private var arrayList = ArrayList<VpnServerListItemDTO>()
    var currentItemPosition: Int = 0

    /* RecyclerView 처리 하기위한 처리 위한 변수들 */
    private lateinit var vpnServerListAdapter: GetApiVpnServerListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.github.shadowsocks.R.layout.activity_get_api_vpn_list)

        // 라이브 액티비티 리스트 추가
        addLiveActivity(this)

        getIntentData()
    }

    /**
     * Intent 값들을 가져온다.
     */
    private fun getIntentData() {
        // 선택한 아이디 고유 값을 가져온다.
        selectVpnServerId = intent.getLongExtra(DEF_INTENT_EXTRA_KEY_SELECT_VPN_ID, -1)
    }

    override fun onResume() {
        super.onResume()

        // 현재 액티비티 백그라운드 복귀 시 처리하는 로직
        setCurrentActivity(this)

        // Widgets are rebuilt only when isResumeReSet() is true, but the list reload below runs on
        // every resume. It uses vpnServerListAdapter, so setRecyclerView must have run first or
        // the lateinit read throws.
        if (isResumeReSet()) {

            // 리스트와 버튼들을 다시 설정한다.
            reConnectedWidget()
        }

        // 리스트 초기화 한다.
        loadApiVpnList()
    }

    override fun onDestroy() {
        super.onDestroy()

        // 라이브 액티비티에서 제외하는 처리다.
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        // 리스트, 뒤로가기 버튼, 새로고침 버튼을 설정한다.

        setRecyclerView()

        setBackBtn()

        setRefreshApiVpnList()
    }

    /**
     * 서버의 최신 리스트 목록을 가져오기 위한 버튼 처리
     */
    private fun setRefreshApiVpnList() {
        findViewById<ImageView>(com.github.shadowsocks.R.id.btn_vpn_list_refresh).setOnClickListener {
            requestConnectionVpnServerAndRefresh()
        }
    }

    /**
     * 저장된 서버 정보 리스트 화면에 뿌려주기
     */
    private fun loadApiVpnList() {
        // Room queries run on a worker thread into a new list. The adapter holds arrayList, so it
        // is cleared and refilled on the UI thread together with notifyDataSetChanged.
        Thread {
            val loadedList = ArrayList<VpnServerListItemDTO>()

            // 저장된 API 서버 정보에 대해서 넣어준다.
            addServerApiList(loadedList)

            runOnUiThread {
                arrayList.clear()
                arrayList.addAll(loadedList)
                vpnServerListAdapter.notifyDataSetChanged()
            }
        }.start()
    }

    /**
     * 사용자가 추가한 서버를 리스트에 넣어주기 위한 로직
     */
    private fun addUserAddServerList() {
        val userServerList = AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao()
            .selectAllByIsUserAdd(isUserAdd = true)
        for (i in userServerList.indices) {
            val userAddData = userServerList[i]
            arrayList.add(
                VpnServerListItemDTO(
                    isAds = false,
                    isUserAdd = true,
                    position = i,
                    countryKind = userAddData.countryKind,
                    name = userAddData.title,
                    id = userAddData.id,
                    host = userAddData.ip,
                    port = userAddData.port,
                    pw = userAddData.password,
                    method = userAddData.method,
                    pluginName = "none",
                    timestamp = 1000000
                )
            )
            // After the loop this holds the last user item's index. addServerApiList offsets from
            // it.
            currentItemPosition = i
        }
    }

    /**
     * API 로 받아 저장된 VPN 서버 정보 리스트
     */
    private fun addServerApiList(list: ArrayList<VpnServerListItemDTO>) {
        val apiServerList = AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao()
            .selectAllByIsUserAdd(isUserAdd = false)

        for (i in apiServerList.indices) {
            val serverEntity = apiServerList[i]

            list.add(
                VpnServerListItemDTO(
                    isAds = false,
                    isUserAdd = false,
                    position = currentItemPosition + i + 1,
                    countryKind = serverEntity.countryKind,
                    name = serverEntity.title,
                    id = serverEntity.id,
                    host = serverEntity.ip,
                    port = serverEntity.port,
                    pw = serverEntity.password,
                    method = serverEntity.method,
                    pluginName = "none",
                    timestamp = 1000000
                )
            )
        }
    }

    /**
     * 뒤로가기 버튼 클릭
     */
    private fun setBackBtn() {
        findViewById<ImageView>(com.github.shadowsocks.R.id.iv_vpn_list_btn_back).setOnClickListener {
            finish()
        }
    }

    /**
     * 리스트 화면 처리 setRecyclerView
     */
    private fun setRecyclerView() {

        // 선택한 Item 을 결과로 돌려주는 Adapter 설정
        vpnServerListAdapter = GetApiVpnServerListAdapter(
            this, arrayList, object : GetApiVpnServerListClickListener {

                override fun clickedItemPosition(position: Int) {

                    // position indexes arrayList directly, so adapter positions must follow the list
                    // order.
                    val selectedObj = arrayList[position]

                    Intent().apply {

                        // The whole DTO is returned to the caller under
                        // DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM, so it must be a type putExtra
                        // accepts.
                        putExtra(DEF_INTENT_EXTRA_KEY_SELECT_VPN_ITEM, selectedObj)

                        // The result is set before finish() so the calling activity receives it.
                        setResult(RESULT_OK, this)
                        finish()
                    }
                }

                override fun clickedUserAddModifyBtn(position: Int) {
                }

                override fun clickedUserAddDeleteBtn(position: Int) {
                }
            }, selectVpnServerId
        )

        val rv_vpn_list = findViewById<RecyclerView>(com.github.shadowsocks.R.id.rv_vpn_list)
        rv_vpn_list.adapter = vpnServerListAdapter
        rv_vpn_list.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Server 정보를 요청하기 위한 메소드
     */
    private fun requestConnectionVpnServerAndRefresh() {

        showLoading(true)

        val firstRequestNormalServer = CustomVolley(
            context = applicationContext,
            url = AppScheme.GetServerList.URL,
            customVolleyResponse = object : CustomVolleyResponse {
                override fun response(response: String) {

                    // Json Format 으로 되어있는 String 문자열을 원하는 Gson 객체로 만들기 위해서 사용.
                    val responsedData = Gson().fromJson(response, VpnServerInfoGson::class.java)

                    val responsedCode = responsedData.code
                    val responsedVpnServerGsonObj = responsedData.data
                    val responsedMsg = responsedData.msg

                    // Any non-empty server message is shown, whether or not the request succeeded.
                    if (responsedMsg.isNullOrEmpty() == false) {
                        CommFunc.AppControl.showSimpleAlert(m_Context, responsedMsg)
                    }

                    // 만약 정보를 전달 받았을 경우
                    if (responsedData.isResult && responsedCode == AppScheme.GetServerInfo.ResultValue.S001) {
                        // A null server list leaves the stored API servers as they are.
                        if (responsedVpnServerGsonObj.servers != null) {

                            // 기존 API 서버 정보를 지우고 새로 받은 정보로 저장한다.
                            Thread {
                                // Only rows with isUserAdd = false are replaced. Servers the user
                                // added stay untouched.
                                AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().deleteByIsUserAdd(isUserAdd = false)
                                for (item in responsedVpnServerGsonObj.servers) {
                                    AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().insert(
                                        VpnServerEntity(
                                            id = item.id.toLong(),
                                            isUserAdd = false,
                                            countryKind = item.countryKind,
                                            title = item.name,
                                            ip = item.host,
                                            port = item.port,
                                            password = item.password,
                                            method = item.method,
                                            latency = item.latency
                                        )
                                    )
                                }

                                // Runs after all inserts so the reload reads the new rows. It
                                // starts its own worker thread.
                                loadApiVpnList()

                            }.start()
                        }
                    }

                    // Runs as soon as the response is parsed, before the background rewrite of the
                    // stored list finishes.
                    showLoading(false)
                }

                // On a network failure the loading indicator is hidden and the current list is
                // kept.
                override fun error(volleyError: VolleyError) {
                    // 네트워크 연결이 안될경우 와 같은 처리하면 된다.
                    showLoading(false)
                }
            }
        )
        firstRequestNormalServer.callRequest()

        showLoading(true)
    }

    override fun onClick(v: View?) {
        if (v != null) {
            when (v.id) {
                R.id.iv_vpn_list_btn_back -> {
                    finish()
                }
            }
        }
    }
}
