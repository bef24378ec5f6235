/*
 * Shows a form for one server's title, host, port, password and method, and either inserts it as a
 * new VpnServerEntity or updates a stored one through the Room DAO. onCreate reads a
 * UserAddFormatModeDTO from the launching intent, which picks add or modify mode. onResume then
 * fills in labels, prefilled values and listeners through setUi and setShowPwBtn. Tapping the
 * submit button runs checkEmptyEditText and asks for confirmation in a two-button alert. On OK, a
 * new thread reads the fields, writes the row and finishes the activity.
 */
package com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.github.shadowsocks.R
import com.github.shadowsocks.wpdnjs.BaseNativeActivity
import com.github.shadowsocks.wpdnjs.VpnConstant
import com.github.shadowsocks.wpdnjs.activity.main.list.useradd.activity.data.UserAddFormatModeDTO
import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.room.AppRoomDatabase
import com.github.shadowsocks.wpdnjs.room.vpn.entity.VpnServerEntity

class UserAddVpnFormatActivity : BaseNativeActivity() ,View.OnClickListener {
    companion object {
        /**
         * Intent extra key under which the caller must put the UserAddFormatModeDTO; setFormatMode
         * reads it with no fallback.
         */
        const val DEF_INTENT_KEY_FORMAT_MODE_DATA = "format_mode_data"
        /**
         * Cipher name written into the method field only when the form opens in add mode.
         */
        const val DEF_ADD_MODE_EDITTEXT_DEFAULT_METHOD_VALUE = "aes-256-cfb"
    }

    /**
     * Copied from the DTO in setFormatMode; it chooses the header and button texts, whether fields
     * are prefilled, and which save path onClick confirms.
     */
    var isModifyMode = false
    private lateinit var userAddFormatModeDTO : UserAddFormatModeDTO
    /**
     * Id for the next insert; setAddVpnInfo raises it past the highest stored id before it builds
     * the entity.
     */
    var saveId : Long = VpnConstant.UserAddVpnIdStartNumber

    /**
     * Reacts only to the submit button; a null view or any other id matches no branch and does
     * nothing.
     */
    override fun onClick(v: View?) {
        when {
            v == null -> { return }
            v.id == kr.one.vpn.old.android.R.id.btn_user_add_vpn_format_modify -> {
                // On a failed check the alert shown by checkEmptyEditText stays up and no
                // confirmation dialog opens.
                if(!checkEmptyEditText()) {
                    return
                }

                // Both branches only ask for confirmation, and the write starts inside the OK
                // callback, so Cancel just dismisses and nothing is stored.
                if(isModifyMode) {
                    CommFunc.AppControl.show2BtnAlert(
                        m_Context,
                        resources.getString(R.string.vpn_list_user_add_format_msg_ask_modify),
                        resources.getString(R.string.ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            setModifyVpnInfo()
                        },
                        resources.getString(R.string.cancel),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                        }
                    )
                } else {
                    CommFunc.AppControl.show2BtnAlert(
                        m_Context,
                        resources.getString(R.string.vpn_list_user_add_format_msg_ask_add),
                        resources.getString(R.string.ok),
                        DialogInterface.OnClickListener { dialog, which ->
                            setAddVpnInfo()
                        },
                        resources.getString(R.string.cancel),
                        DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                        }
                    )
                }
            }
        }
    }


    /**
     * Fields are checked in the order title, ip, port, password, method. The first empty one gets
     * an alert and focus, and the method returns false. Whitespace-only text counts as filled,
     * because isEmpty only tests for zero length. The port must also be a number that fits Int.
     */
    private fun checkEmptyEditText() : Boolean {
        var editText = findViewById<EditText>(R.id.et_user_add_vpn_format_input_title)
        if(TextUtils.isEmpty(editText.text.toString())) {
            CommFunc.AppControl.showSimpleAlert(m_Context,
                resources.getString(R.string.vpn_list_user_add_format_alert_please_insert_title)
            )
            setFocusByEditText(editText)
            return false
        }
        editText = findViewById<EditText>(R.id.et_user_add_vpn_format_input_ip)
        if(TextUtils.isEmpty(editText.text.toString())) {
            CommFunc.AppControl.showSimpleAlert(m_Context,
                resources.getString(R.string.vpn_list_user_add_format_alert_please_insert_ip)
            )
            setFocusByEditText(editText)
            return false
        }
        editText = findViewById<EditText>(R.id.et_user_add_vpn_format_input_port)
        // Unlike the other fields, the port is tested by parsing: "8388" gives 8388 and passes,
        // while "" or "12a" give null and fail.
        if(editText.text.toString().toIntOrNull() == null) {
            CommFunc.AppControl.showSimpleAlert(m_Context,
                resources.getString(R.string.vpn_list_user_add_format_alert_please_insert_port)
            )
            setFocusByEditText(editText)
            return false
        }
        editText = findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw)
        if(TextUtils.isEmpty(editText.text.toString())) {
            CommFunc.AppControl.showSimpleAlert(m_Context,
                resources.getString(R.string.vpn_list_user_add_format_alert_please_insert_pw)
            )
            setFocusByEditText(editText)
            return false
        }
        editText = findViewById<EditText>(R.id.et_user_add_vpn_format_input_method)
        if(TextUtils.isEmpty(editText.text.toString())) {
            CommFunc.AppControl.showSimpleAlert(m_Context,
                resources.getString(R.string.vpn_list_user_add_format_alert_please_insert_method)
            )
            setFocusByEditText(editText)
            return false
        }

        return true
    }

    private fun setModifyVpnInfo() {
        // The lookup, update and finish all run on a separate thread, so the write happens off the
        // UI thread.
        Thread(
            Runnable {
                // In modify mode the DTO must carry the row id; the !! below throws on this worker
                // thread if it is null.
                var modifyId = userAddFormatModeDTO.id

                // The stored row is loaded and only the form's columns are overwritten, so every
                // other column keeps its stored value through update.
                val entity = AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().selectById(modifyId!!)
                entity.title = findViewById<EditText>(R.id.et_user_add_vpn_format_input_title).text.toString()
                entity.ip = findViewById<EditText>(R.id.et_user_add_vpn_format_input_ip).text.toString()
                // This parses, since checkEmptyEditText passed before the confirmation dialog
                // could be shown.
                entity.port = findViewById<EditText>(R.id.et_user_add_vpn_format_input_port).text.toString().toInt()
                entity.password = findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).text.toString()
                entity.method = findViewById<EditText>(R.id.et_user_add_vpn_format_input_method).text.toString()

                AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().update(entity)

                finish()
            }
        ).start()
    }

    private fun setAddVpnInfo() {
        Thread(
            Runnable {

                // The DAO returns null when the table is empty, and then saveId keeps its starting
                // value.
                val lastitem: VpnServerEntity? = AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().getByLastId()
                if (lastitem != null && lastitem.id >= saveId) {
                    // The new id is one past the highest stored id, e.g. a last id of 90004 gives
                    // 90005. While no stored id reaches 90000 (API servers only), saveId keeps
                    // 90000 on the first add.
                    saveId = lastitem.id + 1
                }

                var title = findViewById<EditText>(R.id.et_user_add_vpn_format_input_title).text.toString()
                var ip = findViewById<EditText>(R.id.et_user_add_vpn_format_input_ip).text.toString()
                // The form check before this has made sure the port text parses as an Int.
                var port = findViewById<EditText>(R.id.et_user_add_vpn_format_input_port).text.toString().toInt()
                var pw = findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).text.toString()
                var method = findViewById<EditText>(R.id.et_user_add_vpn_format_input_method).text.toString()

                // Arguments are positional in constructor order; apart from saveId and the five
                // form values, every user-added row gets the same fixed values here.
                val entity = VpnServerEntity(
                    saveId,
                    true,
                    "",
                    title,
                    ip,
                    port,
                    pw,
                    method,
                    1000000
                )

                AppRoomDatabase.getInstance(m_Context)!!.vpnServerDao().insert(entity)

                // Closes the form only after insert has returned, so the row is stored before the
                // activity goes away.
                finish()
            }
        ).start()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity with the base class; onDestroy undoes it with
        // destroyLiveActivity.
        addLiveActivity(this)
        setContentView(R.layout.activity_user_add_vpn_format)

        // Must run before onResume, because setUi reads the lateinit DTO and would throw
        // UninitializedPropertyAccessException if it were unset.
        setFormatMode()
    }

    private fun setFormatMode() {
        // Both !! operators throw if the intent lacks the extra or the DTO's isModifyMode is null,
        // so the caller must set both.
        userAddFormatModeDTO = intent.getParcelableExtra<UserAddFormatModeDTO>(DEF_INTENT_KEY_FORMAT_MODE_DATA)!!
        isModifyMode = userAddFormatModeDTO.isModifyMode!!
    }

    override fun onResume() {
        super.onResume()
        setCurrentActivity(this)
        // Labels, prefills and listeners are applied only when the base class's isResumeReSet
        // returns true; otherwise this resume leaves the views as they are.
        if(isResumeReSet()) {
            reConnectedWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyLiveActivity(this)
    }

    private fun reConnectedWidget() {
        setUi()
        setShowPwBtn()
    }

    /**
     * Wires the back icon to finish. It sets the header and button texts for the current mode and
     * attaches this activity as the submit listener.
     */
    private fun setUi() {
        findViewById<ImageView>(R.id.btn_user_add_vpn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // Modify mode copies the DTO's name, host, port, password and method into the matching
        // fields, so the user edits the stored values in place.
        if(isModifyMode) {
            var view: TextView = findViewById(R.id.tv_user_add_vpn_format_title)
            view.setText(resources.getString(R.string.vpn_list_user_add_format_modify_title))


            var buttonView: AppCompatButton = findViewById(R.id.btn_user_add_vpn_format_modify)
            buttonView.setText(resources.getString(R.string.vpn_list_user_add_format_modify_btn_title))



            var editText: EditText = findViewById(R.id.et_user_add_vpn_format_input_title)
            editText.setText(userAddFormatModeDTO.name)
            editText = findViewById(R.id.et_user_add_vpn_format_input_ip)
            editText.setText(userAddFormatModeDTO.host)
            editText = findViewById(R.id.et_user_add_vpn_format_input_port)
            // The port is a number in the DTO, so it is turned into text before it goes into the
            // EditText.
            editText.setText(userAddFormatModeDTO.port.toString())
            editText = findViewById(R.id.et_user_add_vpn_format_input_pw)
            editText.setText(userAddFormatModeDTO.password)
            editText = findViewById(R.id.et_user_add_vpn_format_input_method)
            editText.setText(userAddFormatModeDTO.method)

        } else {
            var view: TextView = findViewById(R.id.tv_user_add_vpn_format_title)
            view.setText(resources.getString(R.string.vpn_list_user_add_format_add_title))

            var buttonView: AppCompatButton = findViewById(R.id.btn_user_add_vpn_format_modify)
            buttonView.setText(resources.getString(R.string.vpn_list_user_add_format_add_btn_title))


        }

        // Routes taps to this activity's onClick, where the id check and confirmation happen.
        findViewById<AppCompatButton>(R.id.btn_user_add_vpn_format_modify).setOnClickListener(this)

        // the default method only prefills the add form, so a modified server keeps its own method
        if(!isModifyMode) {
            setAddModeInitText()
        }
    }

    /**
     * Fills only the method field, leaving the other add-mode fields empty for checkEmptyEditText
     * to catch.
     */
    private fun setAddModeInitText() {
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_method).setText(DEF_ADD_MODE_EDITTEXT_DEFAULT_METHOD_VALUE)
    }

    /**
     * Adds a text watcher whose callbacks do nothing, and a toggle button that switches the
     * password field between masked and plain input.
     */
    private fun setShowPwBtn() {
        findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<ImageButton>(R.id.btn_user_add_vpn_format_password_show).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Plain text counts as the unmasked state: tapping then switches to password
                // masking with the show icon, and any other input type switches to plain text with
                // the hide icon.
                if(findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).inputType == InputType.TYPE_CLASS_TEXT) {
                    findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    findViewById<ImageButton>(R.id.btn_user_add_vpn_format_password_show).background = resources.getDrawable(R.drawable.ic_pass_show_24dp)
                } else {
                    findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).inputType = InputType.TYPE_CLASS_TEXT
                    findViewById<ImageButton>(R.id.btn_user_add_vpn_format_password_show).background = resources.getDrawable(R.drawable.ic_pass_hide_24dp)
                }
                // Puts the cursor back at the end of the password text after the input type has
                // changed.
                findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).setSelection(findViewById<EditText>(R.id.et_user_add_vpn_format_input_pw).text.length)
            }

        })
    }
}
