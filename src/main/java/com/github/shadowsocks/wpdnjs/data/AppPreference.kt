/*
 * Stores app settings and identifiers as key-value pairs in one private SharedPreferences file,
 * each setting through a matching getter and setter. Every call reopens the file by name from the
 * given context, so callers share no state here. Setters use apply(), which updates the in-memory
 * values at once and writes to disk in the background. Getters fall back to a per-key default when
 * the key was never written, and these defaults decide first-run and opt-out behaviour.
 */
package com.github.shadowsocks.wpdnjs.data

import android.content.Context
import java.util.Locale

object AppPreference {
    /**
     * Name of the preferences file that every accessor below reads and writes; changing it makes
     * all previously saved values unreachable.
     */
    private val PREF_KEY = "comm_Pref"
    /**
     * Key strings as stored on disk; renaming one orphans the value saved under the old key.
     */
    private val PREFERENCES_TAG_ANDROID_ID = "AndroidId"
    private val PREFERENCES_TAG_PUSH_TOKEN = "PushToken"
    private val PREFERENCES_TAG_IS_GET_PUSH_MESSAGE = "is_get_push_message"
    private val PREFERENCES_TAG_IS_GET_AD_PUSH_MESSAGE = "is_get_ad_push_message"
    private val PREFERENCES_TAG_IS_SEND_INSTALL_REFERRER = "is_send_install_referrer"
    private val PREFERENCES_TAG_INSTALL_REFERRER = "installReferrer"
    private val PREFERENCES_TAG_GABI_UNIQUE_VALUE = "unique"
    private val PREFERENCES_TAG_IS_FIRST_START = "is_first_start"
    private val PREFERENCES_TAG_UID = "uid"
    private val PREFERENCES_TAG_SELECT_DEVICE_LANG = "select_device_lang"
    private val PREFERENCES_TAG_LOGIN_IDX = "login_idx"
    private val PREFERENCES_TAG_SESSION_TOKEN = "session_token"
    private val PREFERENCES_TAG_CURRENT_SELECT_VPN_UNIQUE = "current_select_vpn"
    private val PREFERENCES_TAG_API_BASE_URL = "api_base_url"
    private val PREFERENCES_TAG_RECOMMEND_IDX = "recommend_idx"
    private val PREFERENCES_TAG_BY_PASS_MAINLAND_CHINA = "by_pass_mainland_china"

    /**
     * Public so callers can compare getReferrer's result against it to tell that no install
     * referrer has been saved yet.
     */
    val DEF_PREFERENCE_VALUE_NONE_REFERRER = "none_referrer";

    /**
     * Returns the empty string, not null, when no id has been stored, so callers should test for
     * emptiness.
     */
    fun getAndroidID(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        val androidId = sharedPreferences.getString(PREFERENCES_TAG_ANDROID_ID, "")
        return androidId
    }

    fun setAndroidID(context: Context, androidId:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // apply() returns before the write reaches disk; a getter called right after still sees
        // the new value from the in-memory copy.
        sharedPreferences.edit().putString(PREFERENCES_TAG_ANDROID_ID, androidId).apply();
    }

    fun getPushToken(context: Context):String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Empty string, not null, when no token has been saved.
        val pushToken = sharedPreferences.getString(PREFERENCES_TAG_PUSH_TOKEN, "");
        return pushToken;
    }

    fun setPushToken(context: Context, pushToken:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_PUSH_TOKEN, pushToken).apply();
    }

    fun setIsGetPushMsg(context: Context, isGetPushMsg:Boolean){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(PREFERENCES_TAG_IS_GET_PUSH_MESSAGE, isGetPushMsg).apply();
    }

    fun isGetPushMsg(context: Context) : Boolean{
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to true, so push messages are treated as opted in until setIsGetPushMsg(false)
        // is called.
        val isGetPushMsg = sharedPreferences.getBoolean(PREFERENCES_TAG_IS_GET_PUSH_MESSAGE, true);
        return isGetPushMsg;
    }

    fun setIsGetAdPushMsg(context: Context, isGetPushMsg:Boolean){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(PREFERENCES_TAG_IS_GET_AD_PUSH_MESSAGE, isGetPushMsg).apply();
    }

    fun isGetAdPushMsg(context: Context) : Boolean{
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Reads a key separate from isGetPushMsg, so general and ad pushes can be switched
        // independently; this one also defaults to true.
        val isGetPushMsg = sharedPreferences.getBoolean(PREFERENCES_TAG_IS_GET_AD_PUSH_MESSAGE, true);
        return isGetPushMsg;
    }

    fun getReferrer(context: Context):String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Falls back to DEF_PREFERENCE_VALUE_NONE_REFERRER rather than empty, so a caller can tell
        // a missing referrer from a stored empty one.
        val referrer = sharedPreferences.getString(PREFERENCES_TAG_INSTALL_REFERRER, DEF_PREFERENCE_VALUE_NONE_REFERRER);
        return referrer;
    }
    fun setReferrer(context: Context, referrer:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_INSTALL_REFERRER, referrer).apply();
    }

    fun getUnique(context: Context) : String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Returns the literal none_unique until setUnique has run; unlike most string getters
        // here, the fallback is not empty.
        val uniq = sharedPreferences.getString(PREFERENCES_TAG_GABI_UNIQUE_VALUE, "none_unique");
        return uniq;
    }
    fun setUnique(context:Context, uniq:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_GABI_UNIQUE_VALUE, uniq).apply();
    }

    /**
     * Declared nullable, but getBoolean with a true default always yields a value, which stays
     * true until setIsFirstStart(false) is stored.
     */
    fun isFirstStart(context: Context):Boolean? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        val isFirstStart = sharedPreferences.getBoolean(PREFERENCES_TAG_IS_FIRST_START, true);
        return isFirstStart;
    }

    /**
     * Persisting false here is what makes isFirstStart report later launches as not first.
     */
    fun setIsFirstStart(context: Context, isFirstStart:Boolean){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(PREFERENCES_TAG_IS_FIRST_START, isFirstStart).apply();
    }

    fun getUid(context: Context) : String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Empty string until setUid runs.
        val uid = sharedPreferences.getString(PREFERENCES_TAG_UID, "");
        return uid;
    }
    fun setUid(context:Context, uid:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_UID, uid).apply();
    }

    fun getSelectDeviceLang(context: Context):String?{
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Falls back to the device locale's current language code, evaluated on each call, so an
        // unset value follows system language changes; for example, an English device gives en.
        val selectDeviceLang = sharedPreferences.getString(PREFERENCES_TAG_SELECT_DEVICE_LANG, Locale.getDefault().getLanguage());
        return selectDeviceLang;
    }
    fun setSelectDeviceLang(context: Context, deviceLang:String) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_SELECT_DEVICE_LANG, deviceLang).apply();
    }

    fun getLoginIdx(context: Context): String?{
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        val loginIdx = sharedPreferences.getString(PREFERENCES_TAG_LOGIN_IDX, "");
        return loginIdx;
    }
    fun setLoginIdx(context: Context, loginIdx: String) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_LOGIN_IDX, loginIdx).apply();
    }

    /**
     * Empty string when no session token has been stored.
     */
    fun getSessionToken(context: Context): String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        val sessionToken = sharedPreferences.getString(PREFERENCES_TAG_SESSION_TOKEN, "")
        return sessionToken
    }

    fun setSessionToken(context: Context, sessionToken: String) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(PREFERENCES_TAG_SESSION_TOKEN, sessionToken).apply()
    }

    fun getCurrentSelectVpn(context: Context):String?{
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Empty when no VPN entry has been selected yet; otherwise it is whatever identifier
        // setCurrentSelectVpn last stored.
        val currentSelectVpnUniq = sharedPreferences.getString(PREFERENCES_TAG_CURRENT_SELECT_VPN_UNIQUE, "");
        return currentSelectVpnUniq;
    }
    fun setCurrentSelectVpn(context: Context, currentSelectVpnUniq: String) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_CURRENT_SELECT_VPN_UNIQUE, currentSelectVpnUniq).apply();
    }

    fun getApiBaseUrl(context: Context):String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // When no base URL has been saved, the built-in address is returned; setApiBaseUrl
        // overrides it persistently, and nothing here checks the stored string.
        val apiBaseUrl = sharedPreferences.getString(PREFERENCES_TAG_API_BASE_URL, "https://old.api-host.example/api/v1");
        return apiBaseUrl;
    }

    fun setApiBaseUrl(context: Context, apiBaseUrl:String){
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_API_BASE_URL, apiBaseUrl).apply();
    }

    /**
     * Index kept as a String like the login index; empty when unset.
     */
    fun getRecommendIdx(context: Context):String? {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        val recommendIdx = sharedPreferences.getString(PREFERENCES_TAG_RECOMMEND_IDX, "");
        return recommendIdx;
    }
    fun setRecommendIdx(context: Context, recommendIdx: String) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(PREFERENCES_TAG_RECOMMEND_IDX, recommendIdx).apply();
    }

    fun isByPassMainLandChina(context: Context):Boolean {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Defaults to true, so the bypass is on until setByPassMainLandChina(false) is stored.
        val isByPassMainLandChina = sharedPreferences.getBoolean(PREFERENCES_TAG_BY_PASS_MAINLAND_CHINA, true);
        return isByPassMainLandChina;
    }
    /**
     * Once any value is stored, the getter's true default no longer applies, even when the stored
     * value is true.
     */
    fun setByPassMainLandChina(context: Context, isByPassMainLandChina: Boolean) {
        val sharedPreferences = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(PREFERENCES_TAG_BY_PASS_MAINLAND_CHINA, isByPassMainLandChina).apply();
    }
}
