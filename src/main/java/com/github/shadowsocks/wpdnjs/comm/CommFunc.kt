/*
 * Shared helpers grouped into nested objects. The outer object holds the Application passed to
 * initApplicationContext, and readAssetStrData reads assets through it, so that call must come
 * first. AppControl builds alert dialogs, toasts and intents for other apps from the Context each
 * call receives. DataControl clears WebView cookies and reads asset text. Util checks whether a
 * package is installed.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * Common helpers: the application context, alerts and toasts, intents to other apps, cookies and
 * assets.
 */
@SuppressLint("StaticFieldLeak")
object CommFunc {
    /**
     * lateinit: reading it before initApplicationContext throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application

    fun initApplicationContext(application: Application) {
        this.application = application
    }

    fun getApplication(): Application = application

    object AppControl {
        interface AlertInputTextListener {
            fun inputText(strInputText: String)
        }

        /**
         * Non-cancelable, so back and outside taps do nothing; only the button closes the dialog.
         */
        fun show1BtnAlert(context: Context, strMsg: String?, strBtnTitle: String, listener: DialogInterface.OnClickListener) {
            AlertDialog.Builder(context).setMessage(strMsg).setCancelable(false)
                .setPositiveButton(strBtnTitle, listener).show()
        }

        fun show2BtnAlert(context: Context, strMsg: String?, strPositiveTitle: String, positiveListener: DialogInterface.OnClickListener,
                          strNegativeTitle: String, negativeListener: DialogInterface.OnClickListener) {
            // Also non-cancelable; one of the two listeners always runs when the dialog closes.
            AlertDialog.Builder(context).setMessage(strMsg).setCancelable(false)
                .setPositiveButton(strPositiveTitle, positiveListener)
                .setNegativeButton(strNegativeTitle, negativeListener).show()
        }

        fun showSimpleAlert(context: Context, strMsg: String) {
            // A null listener makes OK just dismiss. This alert stays cancelable.
            AlertDialog.Builder(context).setMessage(strMsg).setPositiveButton(android.R.string.ok, null).show()
        }

        fun getInputTextAlert(context: Context, strTitle: String, strSubTitle: String, strPositiveTitle: String,
                              strNegativeTitle: String, listener: AlertInputTextListener) {
            // Same dialog as setInputTextAlert, starting with an empty field.
            setInputTextAlert(context, "", strTitle, strSubTitle, strPositiveTitle, strNegativeTitle, listener)
        }

        /** An input alert prefilled with strText; the positive button hands the typed text on. */
        fun setInputTextAlert(context: Context, strText: String, strTitle: String, strSubTitle: String, strPositiveTitle: String,
                              strNegativeTitle: String, listener: AlertInputTextListener) {
            // The field is kept in a local so the positive lambda can read its text at click time.
            val editText = EditText(context).apply { setText(strText) }
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(context).apply { text = strSubTitle })
                addView(editText)
            }
            // The negative button has no listener, so cancelling never calls inputText.
            AlertDialog.Builder(context).setTitle(strTitle).setView(layout)
                .setPositiveButton(strPositiveTitle) { _, _ -> listener.inputText(editText.text.toString()) }
                .setNegativeButton(strNegativeTitle, null).show()
        }

        /**
         * nLength goes straight to Toast, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
         */
        fun amToast(context: Context, strMsg: String, nLength: Int) {
            Toast.makeText(context, strMsg, nLength).show()
        }

        fun callHttpUrl(context: Context, strUrl: String?) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
            // application.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        fun startAnotherApp(context: Context, strPackageName: String) {
            // Returns silently when the package has no launch intent, for example when it is not
            // installed.
            val intent = context.packageManager.getLaunchIntentForPackage(strPackageName) ?: return
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    object DataControl {
        fun clearCookie() {
            // With a null callback the removal runs asynchronously and its result is not reported.
            CookieManager.getInstance().removeAllCookies(null)
        }

        fun readAssetStrData(strPath: String): String {
            // use closes the reader after reading the whole asset. A missing path throws an
            // IOException.
            return application.assets.open(strPath).bufferedReader().use { it.readText() }
        }
    }

    object Util {
        /** True when the package is not installed. */
        fun chkNotInstApp(context: Context, strPackageName: String): Boolean {
            return try {
                // Flags 0 ask for no extra info; only whether the lookup throws matters.
                context.packageManager.getPackageInfo(strPackageName, 0)
                false
            } catch (e: PackageManager.NameNotFoundException) {
                true
            }
        }
    }
}
