/*
 * Lists the device's launcher apps and lets the user pick one, which is stored as a favicon entry
 * by package name. When isResumeReSet allows it, reConnectedWidget runs from onResume and shows a
 * loading dialog. It then starts a background thread that fills and sorts dtoArrayList and posts a
 * message to AppListUiHandler on the main looper. The handler builds the adapter, attaches it to
 * the RecyclerView and dismisses the dialog, so loadingDialog must already be set when the message
 * arrives. A row click inserts the package into FaviconDatabase and finishes the activity, setting
 * RESULT_OK only when the insert succeeds.
 */
package com.github.shadowsocks.wpdnjs.activity.select

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.activity.select.data.FaviconDatabase
import com.github.shadowsocks.wpdnjs.activity.select.data.FaviconInfoDTO
import com.github.shadowsocks.wpdnjs.activity.select.rv.SelectAppListClickListener
import com.github.shadowsocks.wpdnjs.activity.select.rv.SelectAppListRvAdapter
import com.github.shadowsocks.wpdnjs.activity.select.rv.SelectAppListRvDTO
import com.github.shadowsocks.wpdnjs.comm.Dlog

import dmax.dialog.SpotsDialog

import java.util.ArrayList
import java.util.Collections

class SelectAppListActivity : BaseNativeActivity() {

    private var selectAppListRvAdapter: SelectAppListRvAdapter? = null
    /**
     * Assigned by showLoadingProgress before the loader thread starts; touching it before that
     * throws, because it is lateinit.
     */
    lateinit var loadingDialog: AlertDialog
    /**
     * Filled by the loader thread and then read by the handler and the click listener; adapter
     * positions index straight into this list.
     */
    internal var dtoArrayList = ArrayList<SelectAppListRvDTO>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app)
        addLiveActivity(this)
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


    private fun showLoadingProgress() {
        loadingDialog = SpotsDialog(this, resources.getString(R.string.favicon_app_list_dialog_msg_find_apps))
        loadingDialog.show()
    }

    private fun reConnectedWidget() {

        // Runs first because the handler dismisses loadingDialog once loading ends.
        showLoadingProgress()
        setRecyclerView()
        setTitle()
        setBtn()

    }

    private fun setTitle() {
        val pName = findViewById<TextView>(R.id.tv_select_app_title)
        pName.text = getResources().getString(R.string.select_app_list_activity_title)
    }

    private fun setBtn() {
        val btn_back = findViewById<ImageView>(R.id.btn_select_app_back)
        btn_back.setOnClickListener {
            finish()
        }
    }

    private fun setRecyclerView() {
        // 런처 앱 목록은 백그라운드에서 읽고, 목록 표시는 메인 스레드 핸들러에서 처리
        Thread {
            // One row is added per launcher activity, so an app with two launcher entries appears
            // twice.
            val pm = packageManager
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            val availableActivities = pm.queryIntentActivities(i, 0)
            for (ri in availableActivities) {
                var appPackageName: String = "";
                var appName: String = "";
                var appIcon: Drawable? = null;

                appPackageName = ri.activityInfo.packageName
                // A package that disappears between the query and these lookups throws
                // NameNotFoundException and is skipped without a row.
                try {
                    val ai = packageManager.getApplicationInfo(appPackageName, 0)
                    // The text (unknown) is used only if getApplicationInfo returns null.
                    appName = (if (ai != null) pm.getApplicationLabel(ai) else "(unknown)") as String
                    appIcon = packageManager.getApplicationIcon(ri.activityInfo.packageName)
                } catch (e: PackageManager.NameNotFoundException) {
                    e.printStackTrace()
                    continue
                }

                dtoArrayList.add(SelectAppListRvDTO(
                        appIcon = appIcon!!,
                        packageName = appPackageName,
                        appName = appName
                ))
            }
            // Ordered by SelectAppListRvDTO's own compareTo, which Collections.sort needs the
            // element type to provide.
            Collections.sort(dtoArrayList)


            // Bound to the main looper so the view work in handleMessage runs on the UI thread;
            // the empty message only signals that the list is complete.
            val appListUiHandler = AppListUiHandler(Looper.getMainLooper())
            val msg = appListUiHandler.obtainMessage()
            appListUiHandler.sendMessage(msg)
        }.start()
    }

    /**
     * Builds the list on the main thread once the loader thread has filled dtoArrayList. It wires
     * each row click to a FaviconDatabase insert, attaches adapter and layout manager, then closes
     * the loading dialog.
     */
    inner class AppListUiHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            selectAppListRvAdapter = SelectAppListRvAdapter(m_Context, dtoArrayList, object : SelectAppListClickListener {
                override fun clickedPosition(position: Int) {
                    // A row that is being removed reports no position; such a click is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return
                    }
                    // The position indexes dtoArrayList directly; that holds because the adapter
                    // was built over this same list.
                    var packageName = dtoArrayList.get(position).packageName
                    Dlog.e("packageName : " + packageName)


                    var faviconDatabase = FaviconDatabase.instance
                    // The entry is sent with idx 0 and the chosen package name; the database
                    // reports the outcome to result.
                    faviconDatabase.insertFaviconInfo(
                            FaviconInfoDTO(
                                    idx = 0,
                                    packageName = packageName
                            ),
                            object : FaviconDatabase.InsertListener {
                                override fun result(insertStatus: FaviconDatabase.InsertListener.InsertStatus, value: Any) {

                                    // Every status finishes the activity, but only success sets
                                    // RESULT_OK, so for fail or unique the caller gets the default
                                    // cancelled result.
                                    when (insertStatus) {
                                        FaviconDatabase.InsertListener.InsertStatus.success -> {
                                            setResult(Activity.RESULT_OK);

                                            finish()
                                        }
                                        FaviconDatabase.InsertListener.InsertStatus.fail -> {

                                            finish()
                                        }
                                        FaviconDatabase.InsertListener.InsertStatus.unique -> {

                                            finish()
                                        }
                                    }
                                }
                            }
                    )
                }
            })

            // The adapter and layout manager are set only after loading, and the dialog is
            // dismissed last so it covers the empty list until then.
            findViewById<RecyclerView>(R.id.rv_select_app_list).adapter = selectAppListRvAdapter
            findViewById<RecyclerView>(R.id.rv_select_app_list).layoutManager = LinearLayoutManager(m_Context)
            loadingDialog.dismiss()

        }
    }

}
