/*
 * Debug-only logging facade: each level method writes to Android's log under one fixed tag, and
 * only when BuildConfig.DEBUG is true. Each message is prefixed with the file and method name of
 * the code that called it, read from the current thread's stack.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.util.Log
import com.github.shadowsocks.BuildConfig

object Dlog {
    internal var TAG : String = "SpLog"
        private set

    public fun e(message : String) {
        if(BuildConfig.DEBUG) {
            Log.e(TAG, buildLogMsg(message))
        }
    }
    public fun w(message : String){
        if(BuildConfig.DEBUG) {
            Log.w(TAG, buildLogMsg(message))
        }
    }
    public fun i(message : String){
        if(BuildConfig.DEBUG) {
            Log.i(TAG, buildLogMsg(message))
        }
    }
    public fun d(message : String){
        if(BuildConfig.DEBUG) {
            Log.d(TAG, buildLogMsg(message))
        }
    }
    public fun v(message : String){
        if(BuildConfig.DEBUG) {
            Log.v(TAG, buildLogMsg(message))
        }
    }

    public fun buildLogMsg(message: String) : String{

        // frame 4 is the caller of the logging method
        val ste : StackTraceElement = Thread.currentThread().stackTrace[4];

        var sb = StringBuilder();
        sb.append("[");
        // The caller's file name with any ".java" removed, so a call from Foo.java in method bar
        // logging "hi" yields "[Foo::bar]hi"; Kotlin file names keep ".kt".
        sb.append(ste.getFileName().replace(".java", ""));
        sb.append("::");
        sb.append(ste.getMethodName());
        sb.append("]");
        sb.append(message);

        return sb.toString();
    }

}
