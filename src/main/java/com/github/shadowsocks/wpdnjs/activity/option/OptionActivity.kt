/*
 * Keeps the single checkbox in step with AppPreference's bypass flag. The widgets are wired in
 * onResume when isResumeReSet returns true. Each toggle writes the preference at once and marks
 * the result RESULT_OK.
 */
package com.github.shadowsocks.wpdnjs.activity.option

import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageView
import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.data.AppPreference

/**
 * Options: whether addresses in mainland China bypass the VPN. The main screen reads the setting
 * when it next saves a profile.
 */
class OptionActivity : BaseNativeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_option)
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

    private fun reConnectedWidget() {
        findViewById<ImageView>(R.id.iv_option_back).setOnClickListener { finish() }
        val byPass = findViewById<CheckBox>(R.id.cb_option_bypass_mainland_china)
        // The stored state is applied before the listener is attached, so loading it neither
        // writes it back nor sets a result.
        byPass.isChecked = AppPreference.isByPassMainLandChina(m_Context)
        byPass.setOnCheckedChangeListener { _, isChecked ->
            AppPreference.setByPassMainLandChina(m_Context, isChecked)
            // The result is set only by a toggle. Leaving without touching the box keeps the
            // default RESULT_CANCELED.
            setResult(RESULT_OK)
        }
    }
}
