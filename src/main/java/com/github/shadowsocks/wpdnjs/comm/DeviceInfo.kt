/*
 * Collects device and app facts for the rest of the program. initDeviceInfo fills the public
 * lateinit fields, and reading one before that call throws UninitializedPropertyAccessException.
 * Screen values come from the display metrics of the Application returned by CommFunc, while the
 * other getters take a Context. The time zone and country code are cached in private fields after
 * the first non-empty lookup. The Android ID is kept through AppPreference. The advertising ID is
 * fetched on a worker thread by binding to the Google Play services identifier service and making
 * raw binder calls to it.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import android.os.StatFs
import android.provider.Settings
import android.text.TextUtils

import com.github.shadowsocks.wpdnjs.data.AppPreference

import java.io.IOException
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue

/****************************************************************
 * DeviceInfo
 *
 *
 * Device 정보를 구하기 위해서 사용한다.
 */
object DeviceInfo {

    lateinit var APP_CODE: String
    lateinit var CUSTOMER_CODE: String
    lateinit var MARKET: String
    lateinit var OS: String
    lateinit var OS_VERSION: String
    lateinit var DEVICE_NAME: String
    lateinit var DEVICE_ID: String
    lateinit var APP_VERSION: String
    lateinit var APP_PACKAGE: String
    lateinit var DEVICE_X_PIXEL: String
    lateinit var DEVICE_Y_PIXEL: String
    lateinit var DEVICE_X_INCH: String
    lateinit var DEVICE_Y_INCH: String
    lateinit var PROT_VER: String
    /**
     * Unlike the fields above it has a default, and initDeviceInfo leaves it unchanged.
     */
    var SERVICE_NAME = "vpn"

    /**
     * Filled lazily by getTimeZone and getCountryCode; a null or empty value makes the next call
     * look it up again.
     */
    private var strTimeZone: String? = null
    private var strCountryCode: String? = null

    /********************************************************************************************
     * initDeviceInfo
     *
     *
     * 다른 메소드 실행전 먼저 호출하여 주어야 한다.
     *
     * @param context Application Context
     */
    fun initDeviceInfo(context: Context) {
        // APP_CODE, CUSTOMER_CODE, MARKET, OS and PROT_VER are fixed literals; the other fields
        // are read from the device or the package.
        APP_CODE = "협의"
        CUSTOMER_CODE = "협의"
        MARKET = "G"
        OS = "AOS"
        OS_VERSION = getAndroidOsVersion()
        DEVICE_NAME = getModel()
        // Reads the stored Android ID or fetches and stores it, so this call can write to
        // AppPreference.
        DEVICE_ID = getStrAndroidId(context)
        APP_VERSION = getAppVersion(context)
        APP_PACKAGE = getPackageName(context)
        // Pixel counts are stored as decimal text, e.g. 1080 becomes "1080".
        DEVICE_X_PIXEL = getDeviceXpixel().toString()
        DEVICE_Y_PIXEL = getDeviceYpixel().toString()
        DEVICE_X_INCH = getDeviceXinch()
        DEVICE_Y_INCH = getDeviceYinch()
        PROT_VER = "1000"
    }

    /*************************
     * 해당 모델의 OS 버전 정보
     *
     * @return String
     */
    fun getAndroidOsVersion(): String {
        // The API level number such as "30", not the release name; getSdkVersion returns the same
        // value.
        return Build.VERSION.SDK_INT.toString()
    }

    /*************************
     * 해당 디바이스 모델 정보
     *
     * @return String
     */
    fun getModel(): String {
        return Build.MODEL
    }

    /*************************
     * 폰 가로 사이즈 (가로가 가로라는 은유적인 표현 )
     *
     * @return int
     */
    fun getDeviceXpixel(): Int {
        // Takes no Context and reads CommFunc.getApplication()'s metrics; widthPixels follows the
        // current orientation, so it swaps with the height on rotation.
        val res = CommFunc.getApplication().getResources()
        val dMetrics = res.displayMetrics
        return dMetrics.widthPixels
    }

    /*************************
     * 폰 세로 사이즈 (세로가 세로라는 은유적인 표현 )
     *
     * @return int
     */
    fun getDeviceYpixel(): Int {
        val res = CommFunc.getApplication().applicationContext.resources
        val dMetrics = res.displayMetrics
        return dMetrics.heightPixels
    }

    /*************************
     * 해당 디바이스 가로 인치사이즈
     *
     * @return String
     */
    fun getDeviceXinch(): String {
        val res = CommFunc.getApplication().resources
        val dMetrics = res.displayMetrics
        // Physical width is pixels divided by pixels per inch on the X axis, e.g. 1080 / 420.0
        // gives "2.5714285" as Float text.
        return (dMetrics.widthPixels / dMetrics.xdpi).toString()
    }

    /*************************
     * 해당 디바이스 세로 인치사이즈
     *
     * @return String
     */
    fun getDeviceYinch(): String {
        val res = CommFunc.getApplication().resources
        val dMetrics = res.displayMetrics
        // The string concatenation gives the same Float text form as getDeviceXinch.
        return "" + dMetrics.heightPixels / dMetrics.ydpi
    }

    /*************************
     * 해당 디바이스 TimeZone 정보
     *
     * @return String
     */
    fun getTimeZone(): String? {
        // The default zone is read once; later calls reuse the cached id.
        if (TextUtils.isEmpty(strTimeZone)) {
            val timezone = TimeZone.getDefault()
            strTimeZone = timezone.id
        }
        return strTimeZone
    }

    /*************************
     * 해당 디바이스 ANDROID 의 API BUILD VERSION
     *
     * @return String
     */
    fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    /*************************
     * 해당 디바이스 NAME
     *
     * @return String
     */
    fun getDeviceName(): String {
        return Build.DEVICE
    }

    /*************************
     * 해당 디바이스의 남은 용량
     *
     * @return Long
     */
    fun getDeviceFreeSize(): Long {
        // Free space in bytes on the external storage volume is block size times available blocks,
        // e.g. 4096 × 1,000,000 = 4,096,000,000.
        val path = Environment.getExternalStorageDirectory().path
        val stat = StatFs(path)
        // Both values are widened to Long before multiplying, so the product cannot overflow Int.
        val blockSize: Long = stat.blockSize.toLong()
        val numAvailBlocks: Long = stat.availableBlocks.toLong()
        return blockSize * numAvailBlocks
    }


    /*************************
     * 해당 Application 의 VERSION 정보
     *
     * @return String
     */
    fun getAppVersion(context: Context): String {
        var strAppVersion: String
        try {
            // versionName comes from this app's own package.
            strAppVersion = context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // This text is returned when the package lookup throws NameNotFoundException.
            strAppVersion = "9.9.9"
        }
        return strAppVersion
    }

    /*************************
     * 해당 Application 의 Package Name 정보
     *
     * @return String
     */
    fun getPackageName(context: Context): String {
        return context.packageName
    }

    /**
     * Returns the generalized density value such as 480, not the exact xdpi or ydpi used by the
     * inch getters.
     */
    fun getIntDensityDpi(context: Context): Int {
        val res = context.applicationContext.resources
        val dMetrics = res.displayMetrics

        return dMetrics.densityDpi
    }

    fun getStrAndroidId(context: Context): String {
        var strAndroidID: String? = AppPreference.getAndroidID(context)  //기존 androidID 를 공유 preference 에서 가져온다.
        if (TextUtils.isEmpty(strAndroidID)) //만약 androidID 가 공유 preference에 없는 상태라면
        {
            if (Core_DeviceInfo.chkSafetyOsVersion("2.2.0"))//OS 버전이 2.2.0 보다 높은지 체크
            {
                //android id를 시스템에서 가져온다
                strAndroidID =
                    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                if (!TextUtils.isEmpty(strAndroidID))//android id가 공백이 아니면
                {
                    //공유 preference에 저장
                    AppPreference.setAndroidID(context, strAndroidID!!)
                }
            }
        }

        // Null here when nothing was stored and either the version check failed or the system gave
        // null, so callers always get a non-null string, possibly empty.
        if (strAndroidID == null) {
            strAndroidID = ""
        }

        return strAndroidID
    }

    /**
     * Compares the dot-separated parts as numbers, as Core_DeviceInfo does, e.g. "10" is newer than
     * "2.2.0".
     */
    fun chkSafetyOsVersion(inpOsVersion: String): Boolean {
        return Core_DeviceInfo.chkSafetyOsVersion(inpOsVersion)
    }

    /**
     * Reads the given Context's resources directly, while getIntScreenYpixels goes through its
     * application context.
     */
    fun getIntScreenXpixels(context: Context): Int {
        val res = context.resources
        val dMetrics = res.displayMetrics
        return dMetrics.widthPixels
    }


    fun getIntScreenYpixels(context: Context): Int {
        val res = context.applicationContext.resources
        val dMetrics = res.displayMetrics
        return dMetrics.heightPixels
    }

    /**
     * The value is the default Locale's country code, e.g. "KR" for ko_KR. An empty country is not
     * kept, so the next call tries again.
     */
    fun getCountryCode(context: Context): String? {
        if (TextUtils.isEmpty(strCountryCode)) {
            strCountryCode = Locale.getDefault().country
        }
        return strCountryCode
    }

    /**
     * Any failure inside getAdvertisingIdInfo, such as a call on the main thread, a missing Play
     * Store or a null id, is printed and then becomes a NullPointerException. Callers therefore
     * see one exception type for every failure.
     */
    fun getAdvertisingID(context: Context): String {
        var adInfo: AdvertisingIdClient.AdInfo? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            //아래 getAdvertisingID 부분에서 null 예외 호출하여 처리
            e.printStackTrace()
        }
        if (adInfo == null) { //advertising id를 가져올 수 없는 상태 ( 구글 플레이스토어 정보없음 )
            throw NullPointerException()
        }
        return adInfo.id
    }

    /**
     * Talks to the identifier service without the Play services client library: it binds, waits
     * for the binder, makes two raw transactions and unbinds once bound.
     */
    private object AdvertisingIdClient {

        @Throws(Exception::class)
        fun getAdvertisingIdInfo(context: Context): AdInfo {
            // This must run off the main thread. getBinder blocks until onServiceConnected runs,
            // and Android delivers that callback on the main thread, so waiting there would never
            // return.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw IllegalStateException("Cannot be called from the main thread")
            }
            try {
                val pm = context.packageManager
                // Only checks that the Play Store package is installed; the lookup exception goes
                // to the caller.
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: Exception) {
                //Google Play 설치 안됨
                throw e
            }

            val connection = AdvertisingConnection()
            val intent = Intent("com.google.android.gms.ads.identifier.service.START")
            intent.setPackage("com.google.android.gms")
            // BIND_AUTO_CREATE starts the service if needed; false means no matching service could
            // be bound.
            val isBound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!isBound) {
                //폰에 Google Play 설치 유무 확인하여야 함
                throw IOException("Google Play connection failed")
            }
            try {
                // Blocks on the queue until the connection callback hands over the binder.
                val adInterface = AdvertisingInterface(connection.getBinder())
                val adInfo: AdInfo?
                var id = adInterface.getId()
                if (id != null) {
                    // The second transaction is made only when an id came back; the true argument
                    // is sent as 1.
                    adInfo = AdInfo(id, adInterface.isLimitAdTrackingEnabled(true))
                } else {
                    adInfo = null
                }

                if (adInfo == null) {
                    throw NullPointerException()
                }
                return adInfo
            } catch (exception: Exception) {
                throw exception
            } finally {
                // Runs on success and on failure, so the binding is always released once made.
                context.unbindService(connection)
            }
        }

        class AdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)

        private class AdvertisingConnection : ServiceConnection {
            /**
             * Allows one use only: a second getBinder call throws IllegalStateException instead of
             * waiting on the emptied queue.
             */
            internal var retrieved: Boolean = false
            /**
             * Capacity one holds the single binder passed from the callback to the waiting thread.
             */
            private val queue = LinkedBlockingQueue<IBinder>(1)

            fun getBinder(): IBinder {
                if (this.retrieved)
                    throw IllegalStateException()
                this.retrieved = true
                return this.queue.take()
            }

            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                try {
                    // Hands the binder to the thread blocked in getBinder.
                    this.queue.put(service)
                } catch (e: InterruptedException) {
                }

            }

            override fun onServiceDisconnected(name: ComponentName) {

            }
        }

        /**
         * A minimal proxy that writes the interface token and arguments into a Parcel and reads
         * the reply fields in the order the remote service writes them.
         */
        private class AdvertisingInterface(private val binder: IBinder) : IInterface {

            override fun asBinder(): IBinder {
                return this.binder
            }

            @Throws(RemoteException::class)
            fun getId(): String? {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                val id: String?
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // Flags 0 make the call synchronous. readException rethrows any exception the
                    // service put in the reply before the result is read.
                    this.binder.transact(1, data, reply, 0)
                    reply.readException()
                    id = reply.readString()
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws.
                    reply.recycle()
                    data.recycle()
                }
                return id
            }

            @Throws(RemoteException::class)
            fun isLimitAdTrackingEnabled(paramBoolean: Boolean): Boolean {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                val limitAdTracking: Boolean
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    data.writeInt(if (paramBoolean) 1 else 0)
                    this.binder.transact(2, data, reply, 0)
                    reply.readException()
                    // Any non-zero int in the reply counts as true.
                    limitAdTracking = 0 != reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return limitAdTracking
            }
        }

    }

    /**
     * Builds 26 digits: year (4), month 01-12 (2), day, hour, minute and second (2 each),
     * millisecond (3), then a random number (9). Values are zero-padded to those widths.
     */
    fun makeUUID(): String {
        // The clock is read once, so every date and time part comes from the same instant.
        val cal = Calendar.getInstance()
        val df1 = DecimalFormat("00")
        val df2 = DecimalFormat("000")
        val df3 = DecimalFormat("0000")
        val df4 = DecimalFormat("000000000")

        val year = df3.format(cal.get(Calendar.YEAR).toLong())
        // Calendar months start at 0, hence the +1: January is 0 and becomes "01".
        val month = df1.format((cal.get(Calendar.MONTH) + 1).toLong())
        val day = df1.format(cal.get(Calendar.DAY_OF_MONTH).toLong())
        val hour = df1.format(cal.get(Calendar.HOUR_OF_DAY).toLong())
        val min = df1.format(cal.get(Calendar.MINUTE).toLong())
        val sec = df1.format(cal.get(Calendar.SECOND).toLong())
        val msec = df2.format(cal.get(Calendar.MILLISECOND).toLong())
        // nextInt(1000000000) gives 0 to 999,999,999, padded to nine digits, e.g. 42 becomes
        // "000000042". Two calls in the same millisecond differ only in this random part.
        val uuid = year + month + day + hour + min + sec + msec + df4.format(Random().nextInt(1000000000).toLong())

        return uuid
    }
}
