/*
 * Collects opt-in switches, then runs the matching one-time initializers on the Application. The
 * two setters return the same instance for chaining and must be called before startModule, which
 * runs the CommFunc setup first and the DeviceInfo setup second, each only if its flag is on.
 */
package com.github.shadowsocks.wpdnjs

import android.app.Application

import com.github.shadowsocks.wpdnjs.comm.CommFunc
import com.github.shadowsocks.wpdnjs.comm.DeviceInfo
import com.github.shadowsocks.wpdnjs.comm.Dlog

class AppCommModule(private val application: Application,private val appCode: String,private val customerCode: String,private val market: String){

    private var isEnableCommFuc: Boolean = false
    private var isSetEnableDeviceInfo: Boolean = false

    /**
     * A false argument is ignored, so once enabled a flag stays on for this instance.
     */
    fun isSetEnableCommFuc(isEnableCommFuc: Boolean): AppCommModule{
        if(isEnableCommFuc == true){
            this.isEnableCommFuc = isEnableCommFuc;
        }
        return this
    }
    fun isSetEnableDeviceInfo(isSetEnableDeviceInfo: Boolean): AppCommModule{
        if(isSetEnableDeviceInfo == true){
            this.isSetEnableDeviceInfo = isSetEnableDeviceInfo;
        }
        return this
    }

    fun startModule(): Boolean {
        var isStart: Boolean = true


        try {

            if(isEnableCommFuc == true){
                CommFunc.initApplicationContext(application)
                Dlog.e("init initApplicationContext")
            }
            if(isSetEnableDeviceInfo == true){
                DeviceInfo.initDeviceInfo(application)
                Dlog.e("init initDeviceInfo")
            }

        } catch (e: Exception){
            // Any thrown exception yields false, and an initializer that already ran before it is
            // not undone.
            isStart = false
        }

        return isStart
    }

}
