/*
 * Reads and writes app settings in one private SharedPreferences file named by PREF_KEY, with each
 * value under its own tag string. Every accessor opens the file by that same name, so a value
 * written by one call is seen by later reads. Only the Android id has a setter here. The getters
 * return the stored value, or a default when the key is absent.
 */
package com.github.shadowsocks.wpdnjs.http

import android.content.Context

import java.util.Locale

/**
 * 앱 SharedPreferences 데이터
 */
object Core_AppPreference {
    //디폴트 값들 사전 설정용 PREF_KEY. 이걸 변경하면 설정값들이 사라진다.
    private var PREF_KEY = "comm_Pref"

    /**
     * Changing any tag string orphans the value already stored under the old tag.
     */
    private var PREFERENCES_TAG_ANDROID_ID              = "AndroidId"                   /* Android Id */
    private var PREFERENCES_TAG_UID                     = "uid"                         /* 사용자 정보 */
    private var PREFERENCES_TAG_SELECT_DEVICE_LANG      = "select_device_lang"          /* 선택언어 */
    private var PREFERENCES_TAG_LOGIN_IDX               = "login_idx"                   /* 번호 */
    private var PREFERENCES_TAG_SESSION_TOKEN           = "session_token"               /* 세션 */
    private var PREFERENCES_TAG_API_BASE_URL            = "api_base_url"                /* API 기본 주소 */

    /**
     * Returns an empty string rather than null when no id has been stored.
     */
    fun getAndroidID(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_ANDROID_ID, "");
    }
    /**
     * apply() updates the in-memory value at once and writes to disk in the background, without
     * reporting failure.
     */
    fun setAndroidID(context: Context, androidId: String) {
        context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .edit()
            .putString(PREFERENCES_TAG_ANDROID_ID, androidId)
            .apply()
    }
    fun getUid(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_UID, "");
    }
    /**
     * Falls back to the current default locale's language code, e.g. "en", when nothing has been
     * chosen.
     */
    fun getSelectDeviceLang(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_SELECT_DEVICE_LANG, Locale.getDefault().language)
    }
    fun getLoginIdx(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_LOGIN_IDX, "");
    }
    fun getSessionToken(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_SESSION_TOKEN, "");
    }
    fun getApiBaseUrl(context: Context): String? {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
            .getString(PREFERENCES_TAG_API_BASE_URL, "https://backend.example/api/v1")
    }
}
