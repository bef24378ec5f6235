package com.github.shadowsocks

import android.app.Activity
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.os.Vibrator
import android.text.TextUtils
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceDataStore

import com.android.volley.VolleyError
import com.crashlytics.android.Crashlytics
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.preference.OnPreferenceDataStoreChangeListener
import com.github.shadowsocks.utils.DirectBoot
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.widget.ListHolderListener
import com.github.shadowsocks.widget.ServiceButton
import com.github.shadowsocks.widget.StatsBar
import com.github.shadowsocks.wpdnjs.AppScheme
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.connection.VpnConnectionActivity
import com.github.shadowsocks.wpdnjs.activity.info.InfoActivity
import com.github.shadowsocks.wpdnjs.activity.main.gson.myinfo.Data
import com.github.shadowsocks.wpdnjs.activity.main.gson.myinfo.GetMyInfoGson
import com.github.shadowsocks.wpdnjs.activity.main.gson.recommend.SendRecommendGson
import com.github.shadowsocks.wpdnjs.activity.main.list.VpnServerListItemDTO
import com.github.shadowsocks.wpdnjs.activity.main.list.getapi.GetApiVpnListActivity
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.UserAddVpnListActivity
import com.github.shadowsocks.wpdnjs.activity.option.OptionActivity
import com.github.shadowsocks.wpdnjs.activity.select.SelectAppListActivity
import com.github.shadowsocks.wpdnjs.activity.select.data.FaviconDatabase
import com.github.shadowsocks.wpdnjs.activity.select.data.FaviconInfoDTO
import com.github.shadowsocks.wpdnjs.activity.sign.`in`.SignInActivity
import com.github.shadowsocks.wpdnjs.activity.sign.up.SignUpActivity
import com.github.shadowsocks.wpdnjs.activity.splash.gson.getuid.GetUID
import com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck.Update
import com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck.VersionCheckGson
import com.github.shadowsocks.wpdnjs.activity.webview.WebViewWithTitleBarActivity
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.CommFunc.AppControl
import com.github.shadowsocks.wpdnjs.comm.CommFunc.AppControl.AlertInputTextListener
import com.github.shadowsocks.wpdnjs.comm.CommFunc.DataControl
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Dlog
import com.github.shadowsocks.wpdnjs.data.AppPreference
import com.github.shadowsocks.wpdnjs.data.VpnProfileDTO
import com.github.shadowsocks.wpdnjs.fcm.SendPushTokenJson
import com.github.shadowsocks.wpdnjs.http.CustomVolley
import com.github.shadowsocks.wpdnjs.http.CustomVolleyResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.Gson

import org.json.JSONObject

/**
 * Receives service callbacks from ShadowsocksConnection, preference-store changes for the
 * serviceMode key and drawer item selections, and keeps the last reported service state in the
 * state field that most click handlers consult before starting or stopping.
 */
class MainActivity : BaseNativeActivity(), ShadowsocksConnection.Callback, OnPreferenceDataStoreChangeListener, NavigationView.OnNavigationItemSelectedListener {
   /**
    * The service button toggles the service on tap; changeState hands it both the new and the
    * previous state so it can decide how to animate the change.
    */
   private lateinit var fab: ServiceButton
   private lateinit var stats: StatsBar
   /**
    * Closed by displayFragment and after every drawer item; onBackPressed closes it before doing
    * anything else.
    */
   internal lateinit var drawer: DrawerLayout   //사이드 메뉴

   /**
    * Plus icon n sits over favicon slot n; initFaviconMenu hides it when the slot gets an app icon
    * and shows it again when the slot is reset.
    */
   lateinit var iv_plus_icon_01: ImageView //하단의 플러스 아이콘  1
   lateinit var iv_plus_icon_02: ImageView //하단의 플러스 아이콘  2
   lateinit var iv_plus_icon_03: ImageView //하단의 플러스 아이콘  3
   lateinit var iv_plus_icon_04: ImageView //하단의 플러스 아이콘  4
   lateinit var iv_plus_icon_05: ImageView //하단의 플러스 아이콘 5
   /**
    * The favicon slots and plus icons are lateinit and are only bound in setBottomMenu, so
    * initFaviconMenu must not run on this instance before that binding has happened.
    */
   lateinit var iv_app_favicon_01: ImageView //하단의 앱 아이콘 1
   lateinit var iv_app_favicon_02: ImageView //하단의 앱 아이콘 2
   lateinit var iv_app_favicon_03: ImageView //하단의 앱 아이콘 3
   lateinit var iv_app_favicon_04: ImageView //하단의 앱 아이콘 4
   lateinit var iv_app_favicon_05: ImageView //하단의 앱 아이콘 5

  /**
   * Colors the system bars, registers this instance with the base class, then builds the views,
   * resets the button state and binds the service; everything after the single-instance check
   * depends on the layout being set first.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    window.navigationBarColor = resources.getColor(R.color.main_vpn_disable_location)
    window.statusBarColor = resources.getColor(R.color.main_vpn_disable_location_status)

    BaseNativeActivity.mainActivity = this
    addLiveActivity(this)

    // When register returns null, setup stops here: no layout, no views and no service connection
    // for this instance. mainActivity is already set and addLiveActivity has already run.
    if (SingleInstanceActivity.register(this) == null) return
    setContentView(R.layout.layout_main)
    // The coordinator layout is kept as the parent for every snackbar made by snackbar(), so it
    // has to be assigned before the first call to that helper.
    snackbar= findViewById<CoordinatorLayout>(R.id.snackbar).apply {
      setOnApplyWindowInsetsListener(ListHolderListener)
    }

    stats = findViewById(R.id.stats)
    // Only tests the connection while connected; taps in any other state do nothing.
    stats.setOnClickListener {
      if (state == BaseService.State.Connected) stats.testConnection()    //state는 vpn서비스 상태
    }

    //사이드 네비게이션 사용
    drawer = findViewById<DrawerLayout>(kr.one.vpn.old.android.R.id.drawer)
          .apply { setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) }


    // Only on a fresh start; after a recreation the fragment manager restores the earlier
    // fragment, and replacing it here would throw that one away.
    if (savedInstanceState == null) displayFragment(ProfilesFragment())


      // Taps go through toggle, which handles VPN permission; the insets listener keeps the button
      // above the navigation bar.
      fab = findViewById<ServiceButton>(R.id.fab).apply {
        setOnClickListener { toggle() }
        setOnApplyWindowInsetsListener { v, insets ->
          v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            // The margin is the bottom system inset plus the fixed dimension, so an inset of 48 px
            // and a dimension of 16 px give a bottom margin of 64 px.
            bottomMargin = insets.systemWindowInsetBottom +
                    this@MainActivity.resources.getDimensionPixelOffset(R.dimen.mtrl_bottomappbar_fab_bottom_margin)
          }
          // The insets are returned unconsumed so other views in the hierarchy still receive them.
          insets
        }
      }

    // Runs with no message and no animation; since state is still Idle, the button gets Idle as
    // both new and previous state.
    changeState(BaseService.State.Idle) // reset fab initial state
    // Binding is asynchronous: onServiceConnected delivers the real state later, and the binding
    // is released in onDestroy.
    connection.connect(this, this)
    // Registered here and unregistered in onDestroy, so onPreferenceDataStoreChanged only fires
    // while this activity exists.
    DataStore.publicStore.registerChangeListener(this)

     // Handles extras of the intent that started the activity; onNewIntent does the same for
     // intents that arrive later.
     checkIntentRecommend(intent)

      onCreateTest()

  }

    /**
     * Opens the connection screen under REQUEST_CODE_FINISH_VPN; if that screen returns RESULT_OK,
     * onActivityResult stops the VPN service.
     */
    private fun onCreateTest() {
        var testBtn = findViewById<Button>(R.id.test_btn);
        testBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                var intent = Intent(this@MainActivity, VpnConnectionActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_FINISH_VPN)
            }
        })

    }

    /**
     * Only the serviceMode key triggers a rebind; every other key is ignored.
     */
    override fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String) {
    when (key) {
      "serviceMode" -> {
        // Posted rather than run inline, so the disconnect and reconnect happen after the store
        // has finished dispatching this change.
        handler.post {
          connection.disconnect(this)
          connection.connect(this, this)
        }
      }
    }
  }

  /**
   * Swaps the fragment in fragment_holder and closes the drawer; onBackPressed uses it to return
   * to ProfilesFragment.
   */
  private fun displayFragment(fragment: ToolbarFragment) {
    // commitAllowingStateLoss does not throw when called after the state was saved, but such a
    // change can be lost if the activity is later restored.
    supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment).commitAllowingStateLoss()
    drawer.closeDrawers()
  }

  // 사이드 메뉴 클릭 이벤트 처리
  override fun onNavigationItemSelected(item: MenuItem): Boolean {
    // Every branch only launches a screen, a share chooser or a dialog; an id without a branch
    // falls through to the same drawer close and true return as the rest.
    when (item.itemId) {
            R.id.navi_menu_01 -> {
                val intent = Intent(m_Context, OptionActivity::class.java)
                // The result comes back under REQUEST_CODE_CHANGE_BY_PASS, which onActivityResult
                // consumes so it is not forwarded to super.
                startActivityForResult(intent, REQUEST_CODE_CHANGE_BY_PASS)
            }
            R.id.navi_menu_02 -> {
                // Goes through a plain ACTION_VIEW intent to whatever app handles the link, not
                // through the custom tab used by launchUrl.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppPreference.getApiBaseUrl(m_Context) + "/go?menu=2"))
                startActivity(intent)
            }
            R.id.navi_menu_03 -> {
                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    // The shared text is fixed, and the chooser lets the user pick a target app
                    // every time.
                    putExtra(Intent.EXTRA_TEXT, "세계 제일의 VPN을 추천 드립니다. [링크] 클릭해 주세요.")
                }
                val shareIntent = Intent.createChooser(sendIntent, "공유하기")
                startActivity(shareIntent)
            }
            R.id.navi_menu_04 -> {
                // WebViewWithTitleBarActivity takes its title, its URL and an on_resume flag as
                // extras; the service menu items and the learn-more link below build the same
                // three extras.
                val intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", "피드백 보내기")
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=3")
                intent.putExtra("on_resume", false)
                startActivity(intent)
            }
            R.id.navi_menu_05 -> {
                val intent = Intent(m_Context, InfoActivity::class.java)
                startActivity(intent)
            }
            R.id.main_nav_func_menu_01 -> {
                val intent = Intent(m_Context, UserAddVpnListActivity::class.java)
                // Passes the selected server id, which stays -1 until a server has been chosen;
                // the chosen item comes back under DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST and
                // reaches setCurrentSelectVpn.
                intent.putExtra("select_vpn_unique_id", id)
                startActivityForResult(intent, DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST)
            }
            R.id.main_nav_func_menu_02 -> {
                val camera_activity_message = resources.getString(R.string.tip_qr_camera_activity)
                startQrCamera(camera_activity_message)
            }
            R.id.main_nav_member_menu_01 -> {

            }
            R.id.main_nav_member_menu_02 -> {
                // With no session token the user is sent to sign-up on first start and to sign-in
                // otherwise, the same rule checkSessionToken applies; with a token the item offers
                // logout.
                var sessionToken = AppPreference.getSessionToken(m_Context)
                if (TextUtils.isEmpty(sessionToken)) {
                    var intent: Intent
                    if (AppPreference.isFirstStart(m_Context)!!) {
                        intent = Intent(m_Context, SignUpActivity::class.java)
                    } else {
                        intent = Intent(m_Context, SignInActivity::class.java)
                    }
                    startActivity(intent)

                } else {
                    // On confirmation the login index and session token are overwritten, cookies
                    // are cleared, a running service is stopped and the item is retitled, so
                    // setNaviMenu on the next resume keeps the sign-in title.
                    AppControl.show2BtnAlert(m_Context,
                            resources.getString(R.string.main_alert_logout_title),
                            resources.getString(R.string.main_alert_logout_positive_btn_title),
                            //팝업에서 예를 선택했을 때 처리
                            DialogInterface.OnClickListener { dialog, which ->

                                AppPreference.setLoginIdx(m_Context, "")
                                AppPreference.setSessionToken(m_Context, "")
                                DataControl.clearCookie()
                                // canStop guards the stop so an idle service is left alone.
                                if (state.canStop) {
                                    Core.stopService()
                                }
                                // Retitles right away; setNaviMenu would otherwise only update the
                                // title on the next onResume.
                                findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.main_nav_member_menu_02).setTitle(R.string.sign_in_title_activity)
                            },
                            resources.getString(R.string.main_alert_logout_negative_btn_title),
                            DialogInterface.OnClickListener { dialog, which -> }
                    )

                }
            }


            R.id.main_nav_service_menu_01 -> {
                var intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", resources.getString(R.string.main_navi_menu_service_contact_us))
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=1")
                intent.putExtra("on_resume", false)
                startActivity(intent)
            }


            R.id.main_nav_service_menu_02 -> {
                var intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", resources.getString(R.string.main_navi_menu_service_contact_us))
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=2")
                intent.putExtra("on_resume", false)
                startActivity(intent)
            }
            R.id.main_nav_service_menu_03 -> {
                var intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", resources.getString(R.string.main_navi_menu_service_help))
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=3")
                intent.putExtra("on_resume", false)
                startActivity(intent)
            }
            R.id.main_nav_service_menu_04 -> {
                var intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", resources.getString(R.string.main_navi_menu_service_my_promotional_code))
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=4")
                intent.putExtra("on_resume", false)
                startActivity(intent)

            }

            R.id.main_nav_service_menu_05 -> {
                // A recommendation code can only be entered while no recommend index is stored;
                // sendRecommend stores one after a successful reply, and from then on this item
                // only shows it.
                var recommendIdx = AppPreference.getRecommendIdx(m_Context)
                if (TextUtils.isEmpty(recommendIdx)) {
                    AppControl.getInputTextAlert(m_Context,
                            resources.getString(R.string.main_alert_recommand_title),
                            resources.getString(R.string.main_alert_recommand_sub_title),
                            resources.getString(R.string.main_alert_recommand_positive_btn_title),
                            resources.getString(R.string.main_alert_recommand_negative_btn_title),
                            object : AlertInputTextListener {
                                override fun inputText(strInputText: String) {
                                    sendRecommend(strInputText)
                                }
                            }
                    )
                } else {
                    var strMsg = resources.getString(R.string.is_add_recommend_idx_alert_msg)
                    // The string resource supplies the format, and the stored index fills its
                    // placeholder, so an index of 42 appears as 42 inside that message.
                    AppControl.showSimpleAlert(m_Context, String.format(strMsg, recommendIdx))
                }

            }

        }
    // Runs for every item, so the drawer closes even when a branch only opened a dialog.
    drawer.closeDrawers()
    return true
  }

  // service

  var state = BaseService.State.Idle

  /**
   * Created during construction on the main thread, so it posts to the main looper; onDestroy
   * clears its queue.
   */
  private val handler = Handler()
  /**
   * Uses the same handler that onPreferenceDataStoreChanged posts its rebind to.
   */
  private val connection = ShadowsocksConnection(handler, true)

  /**
   * Service-driven changes animate, and any message is shown as an error snackbar before the
   * buttons are swapped.
   */
  override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
    changeState(state, msg, true)
    changeBtnForState(state)
  }

  /**
   * Only updates whose profileId is 0 reach the stats bar, while every update goes to the fragment
   * below.
   */
  override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
    if (profileId == 0L) this.stats.updateTraffic(
            stats.txRate, stats.rxRate, stats.txTotal, stats.rxTotal)
    // Forwarding stops while the service is stopping; the safe cast skips a fragment that is
    // missing or not a ToolbarFragment.
    if (state != BaseService.State.Stopping) {
      (supportFragmentManager.findFragmentById(R.id.fragment_holder) as? ToolbarFragment)
              ?.onTrafficUpdated(profileId, stats)
    }
  }

  /**
   * Skipped when no ProfilesFragment instance exists.
   */
  override fun trafficPersisted(profileId: Long) {
    ProfilesFragment.instance?.onTrafficPersisted(profileId)
  }

  /**
   * The button receives this.state as the previous value, so the field must only be assigned after
   * that call; for example going from Idle to Connecting passes (Connecting, Idle, animate).
   */
  private fun changeState(state: BaseService.State, msg: String? = null, animate: Boolean = false) {
    // The snackbar text is the vpn_error string formatted with msg, shown only when a message was
    // passed.
    fab.changeState(state, this.state, animate)
    stats.changeState(state)
    if (msg != null) snackbar(getString(R.string.vpn_error, msg)).show()
    this.state = state
    // Rebinds the profile list so its rows reflect the new state.
    ProfilesFragment.instance?.profilesAdapter?.notifyDataSetChanged()

    // The static listener is told last, after the field already holds the new state.
    stateListener?.invoke(state)
  }

  /**
   * A running service is stopped; otherwise VPN mode first needs user consent, and the other modes
   * start at once.
   */
  private fun toggle() {
    if (state.canStop) Core.stopService()
    else if (DataStore.serviceMode == "vpn") {
      // prepare returns an intent while consent is missing; null means consent exists, and the
      // direct onActivityResult call then takes the same REQUEST_CONNECT path as an approved
      // dialog.
      val intent = VpnService.prepare(this)
      if (intent != null) startActivityForResult(intent, REQUEST_CONNECT)
      else onActivityResult(REQUEST_CONNECT, Activity.RESULT_OK, null)
    } else Core.startService()
  }

  /**
   * Reads the service's current state on bind and applies it to both the button and the connect
   * controls.
   */
  override fun onServiceConnected(service: IShadowsocksService) {
    changeState(try {
      // The service reports the state as an ordinal, so it indexes BaseService.State.values(); a
      // RemoteException falls back to Idle.
      BaseService.State.values()[service.state]
    } catch (_: RemoteException) {
      BaseService.State.Idle
    })
    changeBtnForState(state)
  }
  /**
   * Losing the binding resets the button and stats to Idle without a message.
   */
  override fun onServiceDisconnected() = changeState(BaseService.State.Idle)
  /**
   * A dead binder is replaced by disconnecting and binding again.
   */
  override fun onBinderDied() {
    connection.disconnect(this)
    connection.connect(this, this)
  }

   /**
    * These codes share one when in onActivityResult with REQUEST_CONNECT (1) and
    * DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST (1001), so each value has to stay distinct.
    */
   private val REQUEST_CODE_FINISH_VPN = 3001
   private val REQUEST_CODE_CHANGE_BY_PASS = 3002
   private val REQUEST_CODE_CHECK_ADD_FAVICON = 200

   /**
    * The following fields hold the selected server; setCurrentSelectVpn and getCurrentSelectVpn
    * fill them and onClickStartVpnService builds the profile from them.
    */
   var isUserAdd = false
   /**
    * -1 marks that no server has been chosen; onClickStartVpnService then refuses to connect and
    * shows a toast.
    */
   var id: Long = -1
   var country_kind = ""
   var name = ""
   var host = ""
   var port = -1
   var pw = ""
   var method = ""
   /**
    * Filled from the list item's pluginName and stored under the status key.
    */
   var status = ""
   /**
    * Set by getMyInfo from a successful account reply and shown in the expire text view.
    */
   private var vip_expire_datetime = ""

  /**
   * Results are dispatched by request code; only unknown codes fall through to super, which lets
   * fragments receive their own results.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    when (requestCode) {
      REQUEST_CODE_FINISH_VPN -> {
        if (resultCode == Activity.RESULT_OK) {
          stopVpnService()
        }
      }
      REQUEST_CODE_CHECK_ADD_FAVICON -> {
        if (resultCode == Activity.RESULT_OK) {
          initFaviconMenu()
        }
      }
      DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST -> {

        // A missing extra or null data skips the selection, and the selected item is logged before
        // being applied.
        if (resultCode == Activity.RESULT_OK && data != null) {
            var vpnServerListItemDTO: VpnServerListItemDTO? = data.getParcelableExtra("select_vpn_item")
            Dlog.e("vpnServerListItemDTO.toString() : " + vpnServerListItemDTO!!.toString())
            setCurrentSelectVpn(vpnServerListItemDTO)
        }

      }
      // Consumed without any action, only so it does not reach super.
      REQUEST_CODE_CHANGE_BY_PASS -> {
      }
      // Called both by the system after the VPN consent dialog and directly by toggle when consent
      // already exists.
      REQUEST_CONNECT -> {
        if (resultCode == Activity.RESULT_OK) Core.startService()
        else {
          snackbar().setText(R.string.vpn_permission_denied).show()
          // Denial shows a snackbar and logs the returned intent to Crashlytics.
          Crashlytics.log(Log.ERROR, TAG, "Failed to start VpnService from onActivityResult: $data")
        }
      }
      else -> super.onActivityResult(requestCode, resultCode, data)
    }   // forward to fragments
  }

  override fun onStart() {
    super.onStart()
    // onStop sets this back to 0, so the value is nonzero only between onStart and onStop.
    connection.bandwidthTimeout = 500
  }

  /**
   * Back closes the drawer first; then the current fragment may consume it; otherwise
   * ProfilesFragment leaves the activity and any other fragment is replaced by ProfilesFragment.
   */
  override fun onBackPressed() {
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawers()
    } else {
      // Assumes fragment_holder always holds a ToolbarFragment, which displayFragment guarantees
      // for fragments added here.
      val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as ToolbarFragment
      if (!currentFragment.onBackPressed()) {
        if (currentFragment is ProfilesFragment) super.onBackPressed() else displayFragment(ProfilesFragment())
      }
    }
  }

  /**
   * Ctrl+G toggles the service and Ctrl+T tests the connection; any other shortcut goes to the
   * current fragment's toolbar menu, and its result becomes the return value.
   */
  override fun onKeyShortcut(keyCode: Int, event: KeyEvent): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
      toggle()
      true
    } else if (keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON)) {
      stats.testConnection()
      true
    } else {
      val fragment = supportFragmentManager.findFragmentById(R.id.fragment_holder) as ToolbarFragment
      fragment.toolbar.menu.let {
        // Qwerty mode is on unless the keyboard is numeric, so letter shortcuts match on full
        // keyboards.
        it.setQwertyMode(KeyCharacterMap.load(event.deviceId).keyboardType != KeyCharacterMap.NUMERIC)
        it.performShortcut(keyCode, event, 0)
      }
    }
  }

  override fun onStop() {
    // Reset before super.onStop, pairing with the 500 set in onStart.
    connection.bandwidthTimeout = 0
    super.onStop()
  }

  /**
   * Undoes onCreate's registrations: the preference listener, the service binding and the
   * live-activity registration.
   */
  override fun onDestroy() {
    super.onDestroy()
    DataStore.publicStore.unregisterChangeListener(this)
    connection.disconnect(this)
    // Asks the system backup manager to schedule a backup pass for the app's data.
    BackupManager(this).dataChanged()
    // Drops any pending posted rebind so it cannot run after destruction.
    handler.removeCallbacksAndMessages(null)
    destroyLiveActivity(this)
  }

  /**
   * Assigned once in onCreate; the setter is private so other classes can only read it.
   */
  lateinit var snackbar : CoordinatorLayout
    private set

  //크롬 custom tab을 사용함.
  private val customTabsIntent: CustomTabsIntent by lazy {
    // Built lazily on the first launchUrl call; the toolbar follows the system scheme, with
    // separate colors for light and dark.
    CustomTabsIntent.Builder().run {
      setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
      setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_LIGHT, CustomTabColorSchemeParams.Builder().run {
        setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.light_color_primary))
        build()
      })
      setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, CustomTabColorSchemeParams.Builder().run {
        setToolbarColor(ContextCompat.getColor(this@MainActivity, R.color.dark_color_primary))
        build()
      })
      build()
    }
  }

  /**
   * When no app can open a custom tab, the URL itself is shown in a snackbar instead.
   */
  fun launchUrl(uri: String) {
    try {
      customTabsIntent.launchUrl(this, Uri.parse(uri))
    } catch (e: ActivityNotFoundException) {
      snackbar(uri).show()
    }
  }

  /**
   * The snackbar is anchored to the service button so it appears above it; the default empty text
   * lets callers such as the REQUEST_CONNECT branch set the text afterwards.
   */
  fun snackbar(text: CharSequence = ""): Snackbar {
    return Snackbar.make(snackbar, text, Snackbar.LENGTH_LONG).setAnchorView(fab)
  }

  companion object {
        /**
         * Public so code elsewhere can use the same request code; both drawer item
         * main_nav_func_menu_01 and callVpnListActivity start their list screens under it.
         */
        const val DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST = 1001

        private const val TAG = "1VPNMainActivity"
        /**
         * Used by toggle, both for the consent dialog and for its direct onActivityResult call.
         */
        private const val REQUEST_CONNECT = 1

        /**
         * Held in the companion, so it outlives any single activity instance; changeState invokes
         * it with each new state.
         */
        var stateListener: ((BaseService.State) -> Unit)? = null    //vpn state
    }

    // 버튼 처리
    private fun changeBtnForState(state: BaseService.State) {
        // Only Connected shows the on image, the disconnect text and the disable button; every
        // other state, including Connecting and Stopping, shows the disconnected look.
        if(state == BaseService.State.Connected){
            findViewById<ImageView>(R.id.iv_main_vpn_on).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_main_vpn_off).visibility = View.GONE
            findViewById<TextView>(R.id.btn_main_start_vpn).text = resources.getString(R.string.main_btn_connect_title_disconnect)
            findViewById<TextView>(R.id.tv_main_status).text = resources.getString(R.string.main_tv_connect_status_connect)
            findViewById<AppCompatButton>(R.id.btn_main_start_vpn_disable).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_main_start_vpn).visibility = View.GONE

            //연결시 vpn 연결된 화면 노출
            if(!BaseNativeActivity.isShowVpnConnectionActivity) {
                // Opened only while the static flag in BaseNativeActivity is false, and its
                // RESULT_OK stops the service through REQUEST_CODE_FINISH_VPN.
                var intent = Intent(this, VpnConnectionActivity::class.java)
                startActivityForResult(intent, REQUEST_CODE_FINISH_VPN)
            }
        }else{
            findViewById<ImageView>(R.id.iv_main_vpn_on).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_main_vpn_off).visibility = View.VISIBLE
            findViewById<TextView>(R.id.btn_main_start_vpn).text = resources.getString(R.string.main_btn_connect_title_connect)
            findViewById<TextView>(R.id.tv_main_status).text = resources.getString(R.string.main_tv_connect_status_disconnect)
            findViewById<AppCompatButton>(R.id.btn_main_start_vpn_disable).visibility = View.GONE
            findViewById<TextView>(R.id.btn_main_start_vpn).visibility = View.VISIBLE
        }
    }

    /**
     * The push-token check and the drawer title run on every resume, while the widget setup and
     * network requests run only when isResumeReSet() returns true.
     */
    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
        getFcmToken()

        // Gates every listener and request set up by reConnectedWidget, so the screen is only
        // wired after a resume for which isResumeReSet() returns true.
        if(isResumeReSet()){
            reConnectedWidget()
        }

        setNaviMenu()
    }

    /**
     * Wires the drawer, buttons and bottom slots and starts the network calls; getCurrentSelectVpn
     * restores the server fields that the connect buttons later read.
     */
    private fun reConnectedWidget() {
        // Starts the uid step, which always continues with the version check.
        setUID()
        findViewById<NavigationView>(R.id.main_nav_view).setNavigationItemSelectedListener(this)
        setDrawLayout()
        setVpnListBtn()
        getCurrentSelectVpn()
        setBtnStartVpn()
        setTvVersionInfo()
        setMyInfo()
        setLearnMoreBtn()
        // Shows the loading view until the server list request answers or fails.
        requestConnectionVpnServer()
        setServerRefreshBtn()
        // Binds the slot views before filling them, so it must come after the layout exists.
        setBottomMenu()
    }

    /**
     * Runs on every resume, so the member item title follows the stored session token even after a
     * sign-in or sign-out in another screen.
     */
    private fun setNaviMenu(){
        var sessionToken = AppPreference.getSessionToken(m_Context)
        if (TextUtils.isEmpty(sessionToken)) {
            findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.main_nav_member_menu_02).setTitle(R.string.sign_in_title_activity)
        }else{
            findViewById<NavigationView>(R.id.main_nav_view).menu.findItem(R.id.main_nav_member_menu_02).setTitle(R.string.main_navi_menu_member_sign_out)
        }
    }

    /**
     * Opens the learn-more page with the same web view extras as the drawer items.
     */
    private fun setLearnMoreBtn() {
        findViewById<TextView>(R.id.tv_learn_more_vpn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent: Intent = Intent(m_Context, WebViewWithTitleBarActivity::class.java)
                intent.putExtra("webview_title", resources.getString(R.string.main_navi_menu_service_contact_us))
                intent.putExtra("web_view_url", AppPreference.getApiBaseUrl(m_Context) + "/go?menu=learn_more")
                intent.putExtra("on_resume", false)
                startActivity(intent)
            }
        })
    }

    private fun setMyInfo() {
        getMyInfo()
    }

    /**
     * The version text is built from DeviceInfo.APP_VERSION, and the learn-more label gets a
     * trailing arrow.
     */
    private fun setTvVersionInfo() {
        //Version
        findViewById<TextView>(R.id.tv_main_version_info).text = "Version : " + DeviceInfo.APP_VERSION

        findViewById<TextView>(R.id.tv_learn_more_vpn).text = resources.getString(R.string.main_tv_title_learn_more_about) + "    >"
    }

    /**
     * Tapping the home image opens the drawer from the start edge.
     */
    private fun setDrawLayout() {
        findViewById<ImageView>(R.id.iv_main_home_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                drawer.openDrawer(GravityCompat.START)
            }
        })
    }

    private fun setVpnListBtn() {
        findViewById<LinearLayout>(R.id.li_btn_vpn_list).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                callVpnListActivity()
            }
        })

    }

    /**
     * Public so other classes can open the server list; it only opens when a session token exists.
     */
    fun callVpnListActivity() {
        if (checkSessionToken()) {
            var intent = Intent(m_Context, GetApiVpnListActivity::class.java)
            intent.putExtra("select_vpn_unique_id", id)
            startActivityForResult(intent, DEF_INTENT_REQUEST_CODE_VPN_SERVER_LIST)
        }
    }

    /**
     * Returns false after sending the user to sign-up or sign-in, and true when a session token is
     * stored; callers continue only on true.
     */
    private fun checkSessionToken(): Boolean {
        var sessionToken = AppPreference.getSessionToken(m_Context)
        if (TextUtils.isEmpty(sessionToken)) {
            var intent: Intent
            if (AppPreference.isFirstStart(m_Context)!!) {
                intent = Intent(m_Context, SignUpActivity::class.java)
            } else {
                intent = Intent(m_Context, SignInActivity::class.java)
            }
            startActivity(intent)
            return false
        }
        return true
    }


    /**
     * A new intent re-requests the server list and then handles push and recommendation extras
     * like onCreate does.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        requestConnectionVpnServer()
        if(intent != null){
            checkIntentRecommend(intent)
        }
    }

    /**
     * A tapped push opens its click URL. The alert is prefilled with the received recommendation;
     * sending happens only when the user confirms.
     */
    private fun checkIntentRecommend(intent: Intent) {
        // A push click URL opens in a custom tab; both extras may be present, in which case the
        // recommendation dialog follows the URL.
        intent.getStringExtra("push_click_url")?.let { launchUrl(it) }
        var recommend_info = intent.getStringExtra("recommend_info")
        if (recommend_info != null) {
            AppControl.setInputTextAlert(this,
                    recommend_info,
                    resources.getString(R.string.main_alert_recommand_title),
                    resources.getString(R.string.main_alert_recommand_sub_title),
                    resources.getString(R.string.main_alert_recommand_positive_btn_title),
                    resources.getString(R.string.main_alert_recommand_negative_btn_title),
                    object : AlertInputTextListener {
                        override fun inputText(strInputText: String) {
                            sendRecommend(strInputText)
                        }
                    }
            )
        }
    }

    /**
     * Turns the selected server into a Profile and hands it to ProfileManager; the route comes
     * from the mainland China bypass preference.
     */
    private fun saveVpnInfo(vpnProfileDTO : VpnProfileDTO) {
        var profile = Profile()
        profile.id = vpnProfileDTO.id
        profile.host = vpnProfileDTO.host
        profile.remotePort = vpnProfileDTO.remotePort
        profile.password = vpnProfileDTO.password
        profile.method = vpnProfileDTO.method
        // The bypass preference selects the bypass-china route, otherwise all traffic is routed.
        if(AppPreference.isByPassMainLandChina(m_Context)){
            profile.route = "bypass-china"
        }else {
            profile.route = "all"
        }
        ProfileManager.customCreateProfile(profile)

        // Direct-boot data is refreshed only when this profile is active and direct-boot awareness
        // is on.
        if (Core.activeProfileIds.contains(profile.id) && DataStore.directBootAware) DirectBoot.update()
    }

    /**
     * Called before each save, so saveVpnInfo writes into a cleared ProfileManager.
     */
    private fun initProfileManager() {
        ProfileManager.clear()
    }

    /**
     * Core switches to the profile id that saveVpnInfo just wrote.
     */
    private fun switchProfile(vpnProfileDTO: VpnProfileDTO) {
        Core.switchProfile(vpnProfileDTO.id)
    }

    /**
     * A running service reloads to pick up the new profile; a stopped one is started.
     */
    private fun startVpnService(){
        if (state.canStop) Core.reloadService() else Core.startService()
    }
    private fun reloadVpnService(){
        if (state.canStop) Core.reloadService()
    }
    /**
     * Public so other classes can stop the service; like every stop here it first checks canStop.
     */
    fun stopVpnService(){
        if (state.canStop) Core.stopService()
    }

    /**
     * All four controls share onClickStartVpnService, so the connect or disconnect decision lives
     * in one place.
     */
    private fun setBtnStartVpn() {
        findViewById<TextView>(R.id.btn_main_start_vpn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onClickStartVpnService()
            }
        })
        findViewById<AppCompatButton>(R.id.btn_main_start_vpn_disable).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onClickStartVpnService()
            }
        })
        findViewById<ImageView>(R.id.iv_main_vpn_on).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onClickStartVpnService()
            }
        })
        findViewById<ImageView>(R.id.iv_main_vpn_off).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                onClickStartVpnService()
            }
        })
    }

    /**
     * With no server selected a running service is stopped and a toast asks for a server; with one
     * selected, a running service is stopped, and a stopped one gets a fresh profile and starts.
     */
    private fun onClickStartVpnService() {
        if(id == -1L){
            if (state.canStop){
                stopVpnService()
            }
            AppControl.amToast(m_Context, resources.getString(R.string.main_toast_msg_please_select_server), Toast.LENGTH_LONG)
        }else {
            if (state.canStop) {
                stopVpnService()
            } else {
                stopVpnService()
                initProfileManager()
                // Built from the stored fields, so a server with id 5 becomes profile 5, which
                // switchProfile then selects.
                var vpnProfileDTO = VpnProfileDTO(id, host, port, pw, method)
                saveVpnInfo(vpnProfileDTO)
                switchProfile(vpnProfileDTO)
                startVpnService()
            }
        }
    }

    /**
     * Applies a server picked in a list: copies every field, stores them as JSON, updates the flag
     * and name views, then rebuilds the profile and starts or reloads the service, so picking a
     * server connects right away.
     */
    fun setCurrentSelectVpn(vpnServerListItemDTO: VpnServerListItemDTO) {
        isUserAdd = vpnServerListItemDTO.isUserAdd!!
        id = vpnServerListItemDTO.id!!
        country_kind = vpnServerListItemDTO.countryKind!!
        name = vpnServerListItemDTO.name!!
        host = vpnServerListItemDTO.host!!
        port = vpnServerListItemDTO.port!!
        pw = vpnServerListItemDTO.pw!!
        method = vpnServerListItemDTO.method!!
        status = vpnServerListItemDTO.pluginName!!

        // The keys written here must match those read in getCurrentSelectVpn, such as
        // {"isUserAdd":false,"id":5,"country_kind":"jp",...}.
        var selectVpnServerInfoJson = JSONObject()
        selectVpnServerInfoJson.put("isUserAdd", isUserAdd)
        selectVpnServerInfoJson.put("id", id)
        selectVpnServerInfoJson.put("country_kind", country_kind)
        selectVpnServerInfoJson.put("name", name)
        selectVpnServerInfoJson.put("host", host)
        selectVpnServerInfoJson.put("port", port)
        selectVpnServerInfoJson.put("pw", pw)
        selectVpnServerInfoJson.put("method", method)
        selectVpnServerInfoJson.put("status", status)

        var selectVpnServerInfoJsonString = selectVpnServerInfoJson.toString()

        AppPreference.setCurrentSelectVpn(m_Context, selectVpnServerInfoJsonString)

        // List servers show their country flag; user-added servers show the add icon instead.
        if(!vpnServerListItemDTO.isUserAdd!!) {
            //국가코드표시
            findViewById<ImageView>(R.id.iv_main_select_vpn_server_flag).setBackgroundResource(getFlagMasterResID(country_kind))
        }else{
            findViewById<ImageView>(R.id.iv_main_select_vpn_server_flag).setBackgroundResource(R.drawable.ic_vpn_list_add_24dp)
        }
        findViewById<TextView>(R.id.tv_main_select_vpn_sever_name).text = name
        initProfileManager()
        var vpnProfileDTO = VpnProfileDTO(id, host, port, pw, method)
        saveVpnInfo(vpnProfileDTO)
        switchProfile(vpnProfileDTO)
        startVpnService()
    }

    /**
     * Restores the selected server from the stored JSON and updates the flag and name views
     * without connecting.
     */
    private fun getCurrentSelectVpn() {
        var selectVpnServerInfoJsonString = AppPreference.getCurrentSelectVpn(m_Context)
        // With nothing stored, the fields keep their defaults, including id -1.
        if(TextUtils.isEmpty(selectVpnServerInfoJsonString)){
            return
        }
        // The getters throw JSONException when a key is missing, so the JSON must carry every key
        // setCurrentSelectVpn writes.
        var selectVpnServerInfoJson = JSONObject(selectVpnServerInfoJsonString!!)
        isUserAdd = selectVpnServerInfoJson.getBoolean("isUserAdd")
        id = selectVpnServerInfoJson.getLong("id")
        country_kind = selectVpnServerInfoJson.getString("country_kind")
        name = selectVpnServerInfoJson.getString("name")
        host = selectVpnServerInfoJson.getString("host")
        port = selectVpnServerInfoJson.getInt("port")
        pw = selectVpnServerInfoJson.getString("pw")
        method = selectVpnServerInfoJson.getString("method")
        status = selectVpnServerInfoJson.getString("status")
        if(isUserAdd) {
            findViewById<ImageView>(R.id.iv_main_select_vpn_server_flag).setBackgroundResource(R.drawable.ic_vpn_list_add_24dp)
        }else{
            findViewById<ImageView>(R.id.iv_main_select_vpn_server_flag).setBackgroundResource(getFlagMasterResID(country_kind))
        }
        findViewById<TextView>(R.id.tv_main_select_vpn_sever_name).text = name
    }


    /**
     * Asks Firebase for a token only while none is stored; the token is stored only after the
     * server accepts it, so a failed upload is retried on the next resume.
     */
    private fun getFcmToken() {
        var preferencePushToken = AppPreference.getPushToken(m_Context)!!
        if(TextUtils.isEmpty(preferencePushToken)) {
            FirebaseInstanceId.getInstance().instanceId
                    .addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                        override fun onComplete(task: Task<InstanceIdResult>) {
                            if (!task.isSuccessful) {
                                Log.e("getInstanceId failed : ", task.exception.toString())
                                return
                            }

                            // Runs only after a successful task, where the result carries the
                            // token.
                            val token = task.result!!.token

                            sendPushToken(token)
                        }

                    })
        }
    }

    /**
     * Uploads the token and keeps it locally only when the reply's isResult is true; request
     * errors are ignored.
     */
    private fun sendPushToken(strPushToken: String) {
        val volley = CustomVolley(getApplicationContext(), AppScheme.SendPushToken.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val gson = Gson()
                val sg: SendPushTokenJson = gson.fromJson(response, SendPushTokenJson::class.java)

                // Storing the token here stops getFcmToken from asking Firebase again.
                if (sg.isResult) {
                    AppPreference.setPushToken(m_Context, strPushToken)
                }
            }

            override fun error(volleyError: VolleyError) {
            }
        })
        volley.addParam(AppScheme.SendPushToken.Param.PUSH_TOKEN, strPushToken).callRequest()
    }

    /**
     * The loading view is turned off on both response and error; the response body itself is not
     * read.
     */
    private fun requestConnectionVpnServer(){
        showLoading(true)
        val volley = CustomVolley(getApplicationContext(), AppScheme.GetServerList.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                showLoading(false)
            }

            override fun error(volleyError: VolleyError) {
                showLoading(false)
            }
        })
        volley.callRequest()

        showLoading(true)

    }

    /**
     * Fetches account information and shows the VIP expiry time when the reply succeeds; errors
     * leave the view unchanged.
     */
    private fun getMyInfo() {
        val volley = CustomVolley(getApplicationContext(), AppScheme.GetMyInfo.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val gson = Gson()
                val sg: GetMyInfoGson = gson.fromJson(response, GetMyInfoGson::class.java)
                val strCode: String? = sg.code
                var getMyInfoData: Data? = sg.data
                if(sg.isResult){
                    // The code is compared against AppScheme.GetServerInfo.ResultValue.S001.
                    if(strCode.equals(AppScheme.GetServerInfo.ResultValue.S001)) {
                        vip_expire_datetime = getMyInfoData!!.vipExpireDatetime
                        findViewById<TextView>(R.id.tv_main_vip_expire_datetime).text = vip_expire_datetime.toString()
                    }

                }

            }

            override fun error(volleyError: VolleyError) {
            }
        })

        volley.callRequest()
    }

    /**
     * Sends an entered recommendation code; any server message is shown whatever the result, and a
     * success with data stores the returned rcode as the recommend index.
     */
    private fun sendRecommend(strInputText: String) {
        val volley = CustomVolley(getApplicationContext(), AppScheme.SendRecommSet.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val gson = Gson()
                val sg: SendRecommendGson = gson.fromJson(response, SendRecommendGson::class.java)
                val strCode: String? = sg.code
                val strMsg: String? = sg.msg
                var sendRecommendData: com.github.shadowsocks.wpdnjs.activity.main.gson.recommend.Data? = sg.data
                // The message alert appears before the result check, so failures are shown to the
                // user too.
                if (!TextUtils.isEmpty(strMsg)) {
                    AppControl.showSimpleAlert(m_Context, strMsg!!)
                }
                if(sg.isResult){
                    if(strCode.equals(AppScheme.SendRecommSet.ResultValue.S001)){
                        if (sendRecommendData != null) {
                            // Once stored, drawer item main_nav_service_menu_05 shows this index
                            // instead of asking for a code.
                            var recommendIdx = sendRecommendData.rcode
                            AppPreference.setRecommendIdx(m_Context, recommendIdx)
                        }
                    }

                }

            }

            override fun error(volleyError: VolleyError) {
            }
        })
        volley.addParam(AppScheme.SendRecommSet.Param.RECOM_IDX, strInputText).callRequest()
    }

    /**
     * Maps a two-letter country code to a flag drawable; lowercase() is locale-independent, so
     * "JP" and "jp" both give flag_japan, and any unlisted code gives flag_transparent.
     */
    internal fun getFlagMasterResID(countryNameCode: String): Int {
        return when (countryNameCode.lowercase()) {
            "ad" -> R.drawable.flag_andorra
            "ae" -> R.drawable.flag_uae
            "af" -> R.drawable.flag_afghanistan
            "ag" -> R.drawable.flag_antigua_and_barbuda
            "ai" -> R.drawable.flag_anguilla
            "al" -> R.drawable.flag_albania
            "am" -> R.drawable.flag_armenia
            "ao" -> R.drawable.flag_angola
            "aq" -> R.drawable.flag_antarctica
            "ar" -> R.drawable.flag_argentina
            "as" -> R.drawable.flag_american_samoa
            "at" -> R.drawable.flag_austria
            "au" -> R.drawable.flag_australia
            "aw" -> R.drawable.flag_aruba
            "ax" -> R.drawable.flag_aland
            "az" -> R.drawable.flag_azerbaijan
            "ba" -> R.drawable.flag_bosnia
            "bb" -> R.drawable.flag_barbados
            "bd" -> R.drawable.flag_bangladesh
            "be" -> R.drawable.flag_belgium
            "bf" -> R.drawable.flag_burkina_faso
            "bg" -> R.drawable.flag_bulgaria
            "bh" -> R.drawable.flag_bahrain
            "bi" -> R.drawable.flag_burundi
            "bj" -> R.drawable.flag_benin
            "bl" -> R.drawable.flag_saint_barthelemy
            "bm" -> R.drawable.flag_bermuda
            "bn" -> R.drawable.flag_brunei
            "bo" -> R.drawable.flag_bolivia
            "br" -> R.drawable.flag_brazil
            "bs" -> R.drawable.flag_bahamas
            "bt" -> R.drawable.flag_bhutan
            "bw" -> R.drawable.flag_botswana
            "by" -> R.drawable.flag_belarus
            "bz" -> R.drawable.flag_belize
            "ca" -> R.drawable.flag_canada
            "cc" -> R.drawable.flag_cocos
            "cd" -> R.drawable.flag_democratic_republic_of_the_congo
            "cf" -> R.drawable.flag_central_african_republic
            "cg" -> R.drawable.flag_republic_of_the_congo
            "ch" -> R.drawable.flag_switzerland
            "ci" -> R.drawable.flag_cote_divoire
            "ck" -> R.drawable.flag_cook_islands
            "cl" -> R.drawable.flag_chile
            "cm" -> R.drawable.flag_cameroon
            "cn" -> R.drawable.flag_china
            "co" -> R.drawable.flag_colombia
            "cr" -> R.drawable.flag_costa_rica
            "cu" -> R.drawable.flag_cuba
            "cv" -> R.drawable.flag_cape_verde
            "cw" -> R.drawable.flag_curacao
            "cx" -> R.drawable.flag_christmas_island
            "cy" -> R.drawable.flag_cyprus
            "cz" -> R.drawable.flag_czech_republic
            "de" -> R.drawable.flag_germany
            "dj" -> R.drawable.flag_djibouti
            "dk" -> R.drawable.flag_denmark
            "dm" -> R.drawable.flag_dominica
            "do" -> R.drawable.flag_dominican_republic
            "dz" -> R.drawable.flag_algeria
            "ec" -> R.drawable.flag_ecuador
            "ee" -> R.drawable.flag_estonia
            "eg" -> R.drawable.flag_egypt
            "er" -> R.drawable.flag_eritrea
            "es" -> R.drawable.flag_spain
            "et" -> R.drawable.flag_ethiopia
            "fi" -> R.drawable.flag_finland
            "fj" -> R.drawable.flag_fiji
            "fk" -> R.drawable.flag_falkland_islands
            "fm" -> R.drawable.flag_micronesia
            "fo" -> R.drawable.flag_faroe_islands
            "fr" -> R.drawable.flag_france
            "ga" -> R.drawable.flag_gabon
            "gb" -> R.drawable.flag_united_kingdom
            "gd" -> R.drawable.flag_grenada
            "ge" -> R.drawable.flag_georgia
            "gf" -> R.drawable.flag_guyane
            "gg" -> R.drawable.flag_guernsey
            "gh" -> R.drawable.flag_ghana
            "gi" -> R.drawable.flag_gibraltar
            "gl" -> R.drawable.flag_greenland
            "gm" -> R.drawable.flag_gambia
            "gn" -> R.drawable.flag_guinea
            "gp" -> R.drawable.flag_guadeloupe
            "gq" -> R.drawable.flag_equatorial_guinea
            "gr" -> R.drawable.flag_greece
            "gt" -> R.drawable.flag_guatemala
            "gu" -> R.drawable.flag_guam
            "gw" -> R.drawable.flag_guinea_bissau
            "gy" -> R.drawable.flag_guyana
            "hk" -> R.drawable.flag_hong_kong
            "hn" -> R.drawable.flag_honduras
            "hr" -> R.drawable.flag_croatia
            "ht" -> R.drawable.flag_haiti
            "hu" -> R.drawable.flag_hungary
            "id" -> R.drawable.flag_indonesia
            "ie" -> R.drawable.flag_ireland
            "il" -> R.drawable.flag_israel
            "im" -> R.drawable.flag_isleof_man
            "in" -> R.drawable.flag_india
            "io" -> R.drawable.flag_british_indian_ocean_territory
            "iq" -> R.drawable.flag_iraq_new
            "ir" -> R.drawable.flag_iran
            "is" -> R.drawable.flag_iceland
            "it" -> R.drawable.flag_italy
            "je" -> R.drawable.flag_jersey
            "jm" -> R.drawable.flag_jamaica
            "jo" -> R.drawable.flag_jordan
            "jp" -> R.drawable.flag_japan
            "ke" -> R.drawable.flag_kenya
            "kg" -> R.drawable.flag_kyrgyzstan
            "kh" -> R.drawable.flag_cambodia
            "ki" -> R.drawable.flag_kiribati
            "km" -> R.drawable.flag_comoros
            "kn" -> R.drawable.flag_saint_kitts_and_nevis
            "kp" -> R.drawable.flag_north_korea
            "kr" -> R.drawable.flag_south_korea
            "kw" -> R.drawable.flag_kuwait
            "ky" -> R.drawable.flag_cayman_islands
            "kz" -> R.drawable.flag_kazakhstan
            "la" -> R.drawable.flag_laos
            "lb" -> R.drawable.flag_lebanon
            "lc" -> R.drawable.flag_saint_lucia
            "li" -> R.drawable.flag_liechtenstein
            "lk" -> R.drawable.flag_sri_lanka
            "lr" -> R.drawable.flag_liberia
            "ls" -> R.drawable.flag_lesotho
            "lt" -> R.drawable.flag_lithuania
            "lu" -> R.drawable.flag_luxembourg
            "lv" -> R.drawable.flag_latvia
            "ly" -> R.drawable.flag_libya
            "ma" -> R.drawable.flag_morocco
            "mc" -> R.drawable.flag_monaco
            "md" -> R.drawable.flag_moldova
            "me" -> R.drawable.flag_of_montenegro
            "mf" -> R.drawable.flag_saint_martin
            "mg" -> R.drawable.flag_madagascar
            "mh" -> R.drawable.flag_marshall_islands
            "mk" -> R.drawable.flag_macedonia
            "ml" -> R.drawable.flag_mali
            "mm" -> R.drawable.flag_myanmar
            "mn" -> R.drawable.flag_mongolia
            "mo" -> R.drawable.flag_macao
            "mp" -> R.drawable.flag_northern_mariana_islands
            "mq" -> R.drawable.flag_martinique
            "mr" -> R.drawable.flag_mauritania
            "ms" -> R.drawable.flag_montserrat
            "mt" -> R.drawable.flag_malta
            "mu" -> R.drawable.flag_mauritius
            "mv" -> R.drawable.flag_maldives
            "mw" -> R.drawable.flag_malawi
            "mx" -> R.drawable.flag_mexico
            "my" -> R.drawable.flag_malaysia
            "mz" -> R.drawable.flag_mozambique
            "na" -> R.drawable.flag_namibia
            "nc" -> R.drawable.flag_new_caledonia
            "ne" -> R.drawable.flag_niger
            "nf" -> R.drawable.flag_norfolk_island
            "ng" -> R.drawable.flag_nigeria
            "ni" -> R.drawable.flag_nicaragua
            "nl" -> R.drawable.flag_netherlands
            "no" -> R.drawable.flag_norway
            "np" -> R.drawable.flag_nepal
            "nr" -> R.drawable.flag_nauru
            "nu" -> R.drawable.flag_niue
            "nz" -> R.drawable.flag_new_zealand
            "om" -> R.drawable.flag_oman
            "pa" -> R.drawable.flag_panama
            "pe" -> R.drawable.flag_peru
            "pf" -> R.drawable.flag_french_polynesia
            "pg" -> R.drawable.flag_papua_new_guinea
            "ph" -> R.drawable.flag_philippines
            "pk" -> R.drawable.flag_pakistan
            "pl" -> R.drawable.flag_poland
            "pm" -> R.drawable.flag_saint_pierre
            "pn" -> R.drawable.flag_pitcairn_islands
            "pr" -> R.drawable.flag_puerto_rico
            "ps" -> R.drawable.flag_palestine
            "pt" -> R.drawable.flag_portugal
            "pw" -> R.drawable.flag_palau
            "py" -> R.drawable.flag_paraguay
            "qa" -> R.drawable.flag_qatar
            "re" -> R.drawable.flag_martinique
            "ro" -> R.drawable.flag_romania
            "rs" -> R.drawable.flag_serbia
            "ru" -> R.drawable.flag_russian_federation
            "rw" -> R.drawable.flag_rwanda
            "sa" -> R.drawable.flag_saudi_arabia
            "sb" -> R.drawable.flag_soloman_islands
            "sc" -> R.drawable.flag_seychelles
            "sd" -> R.drawable.flag_sudan
            "se" -> R.drawable.flag_sweden
            "sg" -> R.drawable.flag_singapore
            "sh" -> R.drawable.flag_saint_helena
            "si" -> R.drawable.flag_slovenia
            "sk" -> R.drawable.flag_slovakia
            "sl" -> R.drawable.flag_sierra_leone
            "sm" -> R.drawable.flag_san_marino
            "sn" -> R.drawable.flag_senegal
            "so" -> R.drawable.flag_somalia
            "sr" -> R.drawable.flag_suriname
            "ss" -> R.drawable.flag_south_sudan
            "st" -> R.drawable.flag_sao_tome_and_principe
            "sv" -> R.drawable.flag_el_salvador
            "sx" -> R.drawable.flag_sint_maarten
            "sy" -> R.drawable.flag_syria
            "sz" -> R.drawable.flag_swaziland
            "tc" -> R.drawable.flag_turks_and_caicos_islands
            "td" -> R.drawable.flag_chad
            "tg" -> R.drawable.flag_togo
            "th" -> R.drawable.flag_thailand
            "tj" -> R.drawable.flag_tajikistan
            "tk" -> R.drawable.flag_tokelau
            "tl" -> R.drawable.flag_timor_leste
            "tm" -> R.drawable.flag_turkmenistan
            "tn" -> R.drawable.flag_tunisia
            "to" -> R.drawable.flag_tonga
            "tr" -> R.drawable.flag_turkey
            "tt" -> R.drawable.flag_trinidad_and_tobago
            "tv" -> R.drawable.flag_tuvalu
            "tw" -> R.drawable.flag_taiwan
            "tz" -> R.drawable.flag_tanzania
            "ua" -> R.drawable.flag_ukraine
            "ug" -> R.drawable.flag_uganda
            "us" -> R.drawable.flag_united_states_of_america
            "uy" -> R.drawable.flag_uruguay
            "uz" -> R.drawable.flag_uzbekistan
            "va" -> R.drawable.flag_vatican_city
            "vc" -> R.drawable.flag_saint_vicent_and_the_grenadines
            "ve" -> R.drawable.flag_venezuela
            "vg" -> R.drawable.flag_british_virgin_islands
            "vi" -> R.drawable.flag_us_virgin_islands
            "vn" -> R.drawable.flag_vietnam
            "vu" -> R.drawable.flag_vanuatu
            "wf" -> R.drawable.flag_wallis_and_futuna
            "ws" -> R.drawable.flag_samoa
            "xk" -> R.drawable.flag_kosovo
            "ye" -> R.drawable.flag_yemen
            "yt" -> R.drawable.flag_martinique
            "za" -> R.drawable.flag_south_africa
            "zm" -> R.drawable.flag_zambia
            "zw" -> R.drawable.flag_zimbabwe
            else -> R.drawable.flag_transparent
        }
    }

    /**
     * The version check always runs after the uid step. When no uid is stored, getUID runs it from
     * its response handler, including for non-success results and a failed request.
     */
    private fun setUID() {
        // A stored uid skips the network request and goes straight to the version check.
        var preferenceUID = AppPreference.getUid(m_Context)

        if (TextUtils.isEmpty(preferenceUID)){
            getUID()
        }else{
            checkVersion()
        }
    }
    /**
     * Requests a uid and stores it on success; other result codes leave the stored value
     * unchanged, except that E999 overwrites it.
     */
    private fun getUID(){
        val volley = CustomVolley(m_Context, AppScheme.GetUID.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val gson = Gson()
                val sg: GetUID = gson.fromJson(response, GetUID::class.java)
                val strCode = sg.code
                // A successful reply with code S001 stores the returned uid, or a fixed literal
                // when the uid field is null.
                if(sg.isResult){
                    if(strCode.equals(AppScheme.GetUID.ResultValue.S001)){
                        if(sg.data!!.uid == null){
                            AppPreference.setUid(m_Context, "test_null")
                        }else {
                            AppPreference.setUid(m_Context, sg.data!!.uid!!)
                        }
                    }
                }else{
                    if(strCode.equals(AppScheme.GetUID.ResultValue.E999)){
                         AppPreference.setUid(m_Context, "")
                    }
                }
                // Runs whatever the outcome, which keeps the uid-then-version order that setUID's
                // comment describes.
                checkVersion()

            }

            override fun error(volleyError: VolleyError) {
                checkVersion()
            }
        })
        volley.callRequest()
    }

    /**
     * Only a successful reply with code S001 reads the update block and always shows the update
     * dialog; other replies and request errors show nothing.
     */
    private fun checkVersion() {
        val volley = CustomVolley(m_Context, AppScheme.VersionCheck.URL, object : CustomVolleyResponse {
            override fun response(response: String) {
                val gson = Gson()
                val sg: VersionCheckGson = gson.fromJson(response, VersionCheckGson::class.java)
                val strCode = sg.code
                if(sg.isResult) {
                    if (strCode.equals(AppScheme.VersionCheck.ResultValue.S001)) {
                        var versionCheckGsonData: com.github.shadowsocks.wpdnjs.activity.splash.gson.versioncheck.Data? = sg.data
                        // The update type, URL and message are passed on as they are to
                        // showUpdateMsg.
                        var updateGson: Update = versionCheckGsonData!!.update
                        var strUpdateType = updateGson.updateType
                        var strUpdateUrl = updateGson.updateUrl
                        var strUpdateMsg = updateGson.updateMsg

                        showUpdateMsg(strUpdateMsg, strUpdateUrl, strUpdateType)
                    }
                }

            }

            override fun error(volleyError: VolleyError) {
            }
        })
        volley.callRequest()
    }

    /**
     * OK opens the update URL through callHttpUrl; cancel finishes this activity when the type is
     * FORCE and simply closes the dialog for any other type.
     */
    private fun showUpdateMsg(strUpdateMsg: String, strUpdateUrl: String, strUpdateType: String) {
        AppControl.show2BtnAlert(m_Context,
                strUpdateMsg,
                getString(R.string.ok),
                DialogInterface.OnClickListener { dialog, which -> //예인 경우 스토어로 이동
                    AppControl.callHttpUrl(m_Context, strUpdateUrl)
                },
                getString(R.string.cancel),
                DialogInterface.OnClickListener { arg0, arg1 ->
                    //RECOM인 경우 그냥 다음 프로세스 진행
                    //FORCE인 경우 앱 종료
                    if(strUpdateType.equals("FORCE")){
                        // Only this activity finishes; other activities in the task are not
                        // touched here.
                        finish()
                    }else if(strUpdateType.equals("RECOM")){

                    }
                }
        )

    }



    /**
     * The refresh button re-sends the same server list request that runs on resume and on new
     * intents.
     */
    private fun setServerRefreshBtn() {
        findViewById<LinearLayout>(R.id.btn_main_server_refresh).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                requestConnectionVpnServer()
            }
        })

    }



    /**
     * Shows or hides one drawer item by its menu id.
     */
    private fun setVisibleNaviMenu(naviMenuId: Int, isVisible: Boolean) {
        val menu: Menu? = findViewById<NavigationView>(R.id.main_nav_view).menu
        var item: MenuItem  = menu!!.findItem(naviMenuId);
        item.setVisible(isVisible);
    }

    //bottom menu data
    private var faviconInfoDTOS: ArrayList<FaviconInfoDTO> = ArrayList()
    /**
     * One instance of each listener serves all five slots; the view id picks the slot index.
     */
    internal var faviconAppStartLongClickListener = FaviconAppStartLongClickListener()

    /**
     * Public so other classes can attach the same tap handling to a view.
     */
    val faviconAppClickListener = FaviconAppClickListener()

    /**
     * A long press vibrates, then either acts like a tap on an empty slot or asks to remove the
     * app in a filled one.
     */
    inner class FaviconAppStartLongClickListener : View.OnLongClickListener{
        override fun onLongClick(v: View): Boolean {
            // The pattern waits 100 ms and then vibrates for 100 ms; -1 means it plays once
            // without repeating.
            val pattern = longArrayOf(100, 100)
            (getSystemService(VIBRATOR_SERVICE) as Vibrator).vibrate(pattern, -1)
            // Slot views 01 to 05 map to indices 0 to 4; any other id does nothing but is still
            // reported as consumed.
            when (v.id) {
                R.id.iv_app_favicon_01 -> longClickFaviconAction(0)
                R.id.iv_app_favicon_02 -> longClickFaviconAction(1)
                R.id.iv_app_favicon_03 -> longClickFaviconAction(2)
                R.id.iv_app_favicon_04 -> longClickFaviconAction(3)
                R.id.iv_app_favicon_05 -> longClickFaviconAction(4)
            }

            // Consumed, so the tap listener does not also run.
            return true
        }

    }

    /**
     * A tap launches the app in a filled slot or opens the app picker for an empty one.
     */
    inner class FaviconAppClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.iv_app_favicon_01 -> clickFaviconAction(0)
                R.id.iv_app_favicon_02 -> clickFaviconAction(1)
                R.id.iv_app_favicon_03 -> clickFaviconAction(2)
                R.id.iv_app_favicon_04 -> clickFaviconAction(3)
                R.id.iv_app_favicon_05 -> clickFaviconAction(4)
            }
        }
    }

    /**
     * Binds the five plus icons and five slots, attaches the shared listeners to the slots only,
     * then fills the slots through initFaviconMenu, which needs these bindings.
     */
    private fun setBottomMenu() {
        iv_plus_icon_01 = findViewById(R.id.iv_plus_icon_01)
        iv_plus_icon_02 = findViewById(R.id.iv_plus_icon_02)
        iv_plus_icon_03 = findViewById(R.id.iv_plus_icon_03)
        iv_plus_icon_04 = findViewById(R.id.iv_plus_icon_04)
        iv_plus_icon_05 = findViewById(R.id.iv_plus_icon_05)
        iv_app_favicon_01 = findViewById(R.id.iv_app_favicon_01)
        iv_app_favicon_01.setOnClickListener(faviconAppClickListener)
        iv_app_favicon_01.setOnLongClickListener(faviconAppStartLongClickListener)
        iv_app_favicon_02 = findViewById(R.id.iv_app_favicon_02)
        iv_app_favicon_02.setOnClickListener(faviconAppClickListener)
        iv_app_favicon_02.setOnLongClickListener(faviconAppStartLongClickListener)
        iv_app_favicon_03 = findViewById(R.id.iv_app_favicon_03)
        iv_app_favicon_03.setOnClickListener(faviconAppClickListener)
        iv_app_favicon_03.setOnLongClickListener(faviconAppStartLongClickListener)
        iv_app_favicon_04 = findViewById(R.id.iv_app_favicon_04)
        iv_app_favicon_04.setOnClickListener(faviconAppClickListener)
        iv_app_favicon_04.setOnLongClickListener(faviconAppStartLongClickListener)
        iv_app_favicon_05 = findViewById(R.id.iv_app_favicon_05)
        iv_app_favicon_05.setOnClickListener(faviconAppClickListener)
        iv_app_favicon_05.setOnLongClickListener(faviconAppStartLongClickListener)
        //setting favicon data ! select favicon image button setting
        initFaviconMenu()
    }

    /**
     * For example, with 2 apps stored, index 1 launches the second app while index 2 opens
     * SelectAppListActivity, whose RESULT_OK reloads the slots.
     */
    private fun clickFaviconAction(faviconPosition: Int) {
        // The slot is filled only when the list has an entry at this index.
        if (faviconInfoDTOS.size > faviconPosition) {
            val packageName = faviconInfoDTOS[faviconPosition].packageName!!
            checkFaviconModeClick(packageName)
        } else {
            val selectAppListActivity = Intent(m_Context, SelectAppListActivity::class.java)
            startActivityForResult(selectAppListActivity, REQUEST_CODE_CHECK_ADD_FAVICON)
        }
    }

    /**
     * Launches the app when it is installed; otherwise removes its entry from the database and
     * redraws the slots.
     */
    private fun checkFaviconModeClick(packageName: String) {
        // chkNotInstApp returns true when the package is not installed.
        val isNotInstall = CommFunc.Util.chkNotInstApp(m_Context, packageName)
        if (!isNotInstall) {
            CommFunc.AppControl.startAnotherApp(m_Context, packageName)
        } else {
            val faviconDBUtil: FaviconDatabase = FaviconDatabase.instance
            val faviconInfoDTO = FaviconInfoDTO(-1, packageName)
            faviconDBUtil.deleteFaviconInfo(faviconInfoDTO)
            initFaviconMenu()
        }
    }

    /**
     * An empty slot behaves like a tap; a filled one asks before removing the app from the
     * database and redrawing.
     */
    private fun longClickFaviconAction(position: Int) {
        // position + 1 > size means the same as position >= size; with 3 apps, position 3 is empty
        // and opens the picker.
        if (position + 1 > faviconInfoDTOS.size) {
            clickFaviconAction(position)
        } else {
            AppControl.show2BtnAlert(m_Context, resources.getString(R.string.favicon_ask_delete_favicon),
                    resources.getString(R.string.ok),
                    DialogInterface.OnClickListener { arg0, arg1 ->
                        val faviconDBUtil: FaviconDatabase = FaviconDatabase.instance
                        // The list is read when OK is pressed, so it uses whatever faviconInfoDTOS
                        // holds at that moment.
                        val faviconInfoDTO = FaviconInfoDTO(-1, faviconInfoDTOS[position].packageName)
                        faviconDBUtil.deleteFaviconInfo(faviconInfoDTO)
                        initFaviconMenu()
                    },
                    resources.getString(R.string.cancel),
                    DialogInterface.OnClickListener { arg0, arg1 -> })

        }

    }

    /**
     * Reloads the list from the database and fills the five bottom slots in order. Only entries
     * that yield an icon take a slot, and entries beyond the fifth are not shown. For example,
     * with 3 stored apps all installed, slots 0 to 2 get icons and slots 3 and 4 are reset.
     * faviconInfoDTOS keeps only the entries that took a slot, so a slot index is its list index.
     */
    private fun initFaviconMenu() {
        var faviconIconSettingCount = 0
        val faviconDBUtil: FaviconDatabase = FaviconDatabase.instance
        // Replaced with the database contents, then trimmed below to the entries that produced an
        // icon.
        faviconInfoDTOS = faviconDBUtil.selectFaviconInfoList()
        val slotFaviconInfoDTOS = ArrayList<FaviconInfoDTO>()
        run {
            var i = 0
            val len = faviconInfoDTOS.size
            while (i < len) {
                val faviconInfoDTO = faviconInfoDTOS[i]
                val packageName = faviconInfoDTO.packageName!!
                // Returns null for an app that is not installed and deletes its database entry as
                // a side effect, so a removed app loses its slot on this pass.
                val selectAppIcon: Drawable? = getCheckInstallFaviconApp(packageName)
                selectAppIcon?.let {
                    when (faviconIconSettingCount) {
                        0 -> {
                            iv_app_favicon_01.setImageDrawable(selectAppIcon)
                            iv_plus_icon_01.visibility = View.GONE
                        }
                        1 -> {
                            iv_app_favicon_02.setImageDrawable(selectAppIcon)
                            iv_plus_icon_02.visibility = View.GONE
                        }
                        2 -> {
                            iv_app_favicon_03.setImageDrawable(selectAppIcon)
                            iv_plus_icon_03.visibility = View.GONE
                        }
                        3 -> {
                            iv_app_favicon_04.setImageDrawable(selectAppIcon)
                            iv_plus_icon_04.visibility = View.GONE
                        }
                        4 -> {
                            iv_app_favicon_05.setImageDrawable(selectAppIcon)
                            iv_plus_icon_05.visibility = View.GONE
                        }
                    }
                    // Added for every entry that produced an icon, including any after the fifth,
                    // so indices 0 to 4 line up with the slots.
                    slotFaviconInfoDTOS.add(faviconInfoDTO)
                    faviconIconSettingCount++
                }
                i++
            }
        }
        // From here on, click handlers index slots against this trimmed list.
        faviconInfoDTOS = slotFaviconInfoDTOS
        // reset every remaining empty slot
        for (i in faviconIconSettingCount..4) {
            // With five or more filled slots the range is empty and nothing is reset; with 3
            // filled, slots 3 and 4 get the white circle and a visible plus icon.
            when (i) {
                0 -> {
                    iv_app_favicon_01.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_white))
                    iv_plus_icon_01.visibility = View.VISIBLE
                }
                1 -> {
                    iv_app_favicon_02.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_white))
                    iv_plus_icon_02.visibility = View.VISIBLE
                }
                2 -> {
                    iv_app_favicon_03.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_white))
                    iv_plus_icon_03.visibility = View.VISIBLE
                }
                3 -> {
                    iv_app_favicon_04.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_white))
                    iv_plus_icon_04.visibility = View.VISIBLE
                }
                4 -> {
                    iv_app_favicon_05.setImageDrawable(resources.getDrawable(R.drawable.ic_circle_white))
                    iv_plus_icon_05.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns the installed app's icon, or null when the app is not installed or its icon lookup
     * fails.
     */
    private fun getCheckInstallFaviconApp(packageName: String): Drawable? {
        val isNotInstall = CommFunc.Util.chkNotInstApp(m_Context, packageName)
        var selectAppIcon: Drawable? = null
        if (!isNotInstall) {
            try {
                // A NameNotFoundException is only printed, so that entry stays in the database and
                // the method returns null.
                selectAppIcon = packageManager.getApplicationIcon(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        } else {
            // Not-installed apps are removed from the database right away, so the next reload no
            // longer lists them.
            val faviconDBUtil = FaviconDatabase.instance
            val faviconInfoDTO = FaviconInfoDTO(-1, packageName)
            faviconDBUtil.deleteFaviconInfo(faviconInfoDTO)
        }
        return selectAppIcon
    }

}
