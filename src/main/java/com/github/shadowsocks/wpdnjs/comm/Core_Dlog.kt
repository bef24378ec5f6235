/*
 * Writes Android log lines under one shared tag at five levels, only in DEBUG builds. Each level
 * method runs its text through buildLogMsg, which prefixes the caller's file and method name taken
 * from the thread's stack.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.util.Log

import com.github.shadowsocks.core.BuildConfig

/**
 * Core_Dlog
 *
 * DEBUG 빌드에서만 호출 위치([파일::메소드])와 함께 로그를 출력한다.
 *
 */
object Core_Dlog {

    internal var TAG = "VpnCore"

    fun e(message: String) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, buildLogMsg(message))
        }
    }

    fun w(message: String) {
        if (BuildConfig.DEBUG) {
            Log.w(TAG, buildLogMsg(message))
        }
    }

    fun i(message: String) {
        if (BuildConfig.DEBUG) {
            Log.i(TAG, buildLogMsg(message))
        }
    }

    fun d(message: String) {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, buildLogMsg(message))
        }
    }

    fun v(message: String) {
        if (BuildConfig.DEBUG) {
            Log.v(TAG, buildLogMsg(message))
        }
    }

    /**
     * Call it only through e, w, i, d or v: the fixed stack index assumes that exact call depth,
     * so a direct call or an extra wrapper names the wrong caller.
     */
    fun buildLogMsg(message: String): String {
        // 4번째 프레임이 로그를 호출한 위치
        val ste = Thread.currentThread().stackTrace[4]

        val sb = StringBuilder()
        sb.append("[")
        // Only a .java suffix is stripped, so a Kotlin caller shows as e.g.
        // [MainActivity.kt::onCreate].
        sb.append(ste.fileName.replace(".java", ""))
        sb.append("::")
        sb.append(ste.methodName)
        sb.append("]")
        sb.append(message)

        return sb.toString()
    }
}
