/*
 * Collects device, screen, locale and app identifiers into one process-wide object, and offers
 * helpers that read more values on demand. initDeviceInfo stores the Context first and then fills
 * each lateinit field through the getters below, several of which read that stored Context, so it
 * must run before any field or context-based getter is used. The timezone and country code are
 * read once and kept in private fields, and the Android ID is kept through Core_AppPreference. The
 * advertising ID is fetched by binding to a Google Play services component and sending raw Binder
 * transactions through a private nested client, which must run off the main thread.
 */
package com.github.shadowsocks.wpdnjs.comm

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Resources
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
import android.util.DisplayMetrics

import com.github.shadowsocks.wpdnjs.http.Core_AppPreference

import java.io.IOException
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue

/**
 * Kotlin object, so one instance holds every field for the whole process; the annotation is there
 * because it keeps a Context in a static field.
 */
@SuppressLint("StaticFieldLeak")
object Core_DeviceInfo
{
    // Set only by initDeviceInfo; getDeviceXpixel, getDeviceYpixel and both inch getters read it,
    // and reading it before that call throws UninitializedPropertyAccessException.
    lateinit var context : Context

    lateinit var APP_CODE     : String
    lateinit var CUSTOMER_CODE: String
    lateinit var MARKET       : String

    lateinit var OS           : String
    lateinit var OS_VERSION   : String
    lateinit var DEVICE_NAME  : String
    lateinit var DEVICE_ID    : String

    lateinit var APP_VERSION  : String
    lateinit var APP_PACKAGE  : String

    // Screen values are kept as strings, converted from Int or Float at init time, so readers get
    // text rather than numbers.
    lateinit var DEVICE_X_PIXEL : String
    lateinit var DEVICE_Y_PIXEL : String

    lateinit var DEVICE_X_INCH  : String
    lateinit var DEVICE_Y_INCH  : String

    lateinit var PROT_VER       : String


    // Service Command
    //
    var SERVICE_NAME: String = "vpn"  // VPN 서비스 접근

    //-------------------------------------------------------------------------
    //
    // Initialize
    //
    //-------------------------------------------------------------------------
    fun initDeviceInfo(context: Context)
    {
        // Must be assigned before the pixel and inch getters below run, because they read this
        // field rather than the parameter.
        this.context=context

        this.APP_CODE =  "협의"

        this.CUSTOMER_CODE = "협의"

        this.MARKET =  "G"

        this.OS = "AOS"

        this.OS_VERSION = getAndroidOsVersion()

        this.DEVICE_NAME = getModel()

        // May return an empty string when no ID could be read or cached, so DEVICE_ID can be
        // empty.
        this.DEVICE_ID = getStrAndroidId(context)

        this.APP_VERSION = getAppVersion(context)

        this.APP_PACKAGE =  getPackageName(context)

        this.DEVICE_X_PIXEL = getDeviceXpixel().toString()

        this.DEVICE_Y_PIXEL = getDeviceYpixel().toString()

        // Inch values are raw Float strings with no rounding, for example "2.7" or "2.6999998".
        this.DEVICE_X_INCH = getDeviceXinch()

        this.DEVICE_Y_INCH = getDeviceYinch()

        this.PROT_VER = "1000"

    }

    //-------------------------------------------------------------------------
    //
    // Get Data.
    //
    //-------------------------------------------------------------------------
    // OS 버전 정보를 전달한다.
    fun getAndroidOsVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }
    // Android Model Name.
    fun getModel(): String {
        return Build.MODEL
    }

    fun getDeviceXpixel(): Int {
        // Uses the stored context, so the result reflects that context's current display metrics,
        // which can differ between orientations.
        val resources: Resources = context.getResources()
        val metrix : DisplayMetrics = resources.getDisplayMetrics()
        return metrix.widthPixels
    }

    fun getDeviceYpixel(): Int {
        val resources: Resources = context.getResources()
        val metrix : DisplayMetrics = resources.getDisplayMetrics()
        return metrix.heightPixels
    }

    fun getDeviceXinch(): String {
        val resources: Resources = context.getResources()
        val metrix : DisplayMetrics = resources.getDisplayMetrics()

        // Physical width as pixels divided by horizontal dots per inch, for example 1080 / 400.0
        // gives 2.7.
        val inch : Float = (metrix.widthPixels / metrix.xdpi)
        return inch.toString()
    }

    fun getDeviceYinch(): String {
        val resources: Resources = context.getResources()
        val metrix : DisplayMetrics = resources.getDisplayMetrics()

        val inch : Float = (metrix.heightPixels / metrix.ydpi)
        return inch.toString()
    }



    //-------------------------------------------------------------------------
    //
    // Device TimeZone
    //
    //-------------------------------------------------------------------------
    private var strTimeZone : String? = null

    // Computes the value on the first call, or while the cached value is still empty, then returns
    // the cached ID on later calls even if the default timezone changes afterwards.
    fun getTimeZone() : String? {


        if (TextUtils.isEmpty(strTimeZone)) {
            val tz = TimeZone.getDefault()
            strTimeZone = tz.id
        }



        return strTimeZone
    }

    //-------------------------------------------------------------------------
    //
    // Android Sdk Version.
    //
    //-------------------------------------------------------------------------
    fun getSdkVersion(): String {
        return Build.VERSION.SDK_INT.toString()
    }

    //-------------------------------------------------------------------------
    //
    // Device Name.
    //
    //-------------------------------------------------------------------------
    fun getDeviceName(): String {
        return Build.DEVICE
    }


    //-------------------------------------------------------------------------
    //
    // Get Device free disk.
    //
    //-------------------------------------------------------------------------
    fun getDeviceFreeSize(): Long {
        // StatFs reads the filesystem that holds the external storage directory, so the result
        // describes that volume rather than internal storage.
        val statFs = StatFs(
            Environment.getExternalStorageDirectory().path
        )
        // Each count is widened to Long before multiplying so large volumes do not overflow Int;
        // for example 4096 bytes times 1,000,000 free blocks gives 4,096,000,000 bytes.
        return statFs.blockSize.toLong() * statFs.availableBlocks.toLong()
    }


    //-------------------------------------------------------------------------
    //
    //  App 버전 정보
    //
    //-------------------------------------------------------------------------
    fun getAppVersion(context: Context): String {
        var strAppVersion: String

        try {
            // Flag 0 asks for basic package info only; versionName is the string shown to users,
            // not the numeric version code.
            strAppVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            // Fallback returned when the package manager cannot find this app's own package.
            strAppVersion = "9.9.9"
            e.printStackTrace()
        }
        return strAppVersion
    }

    //-------------------------------------------------------------------------
    //
    // Density DPI.
    //
    //-------------------------------------------------------------------------
    fun getIntDensityDpi(context: Context): Int {
        // Goes through the application context, so the density is that of the application's
        // resources.
        val dm: DisplayMetrics = context.getApplicationContext().getResources().getDisplayMetrics()
        return dm.densityDpi
    }

    //-------------------------------------------------------------------------
    //
    // Android_ID.
    //
    //-------------------------------------------------------------------------
    fun getStrAndroidId(context: Context): String {
        // Checks the value stored in preferences first, so the system setting is read only until
        // one non-empty ID has been saved.
        var strAndroidID = Core_AppPreference.getAndroidID(context)

        if (TextUtils.isEmpty(strAndroidID)) {

            // The system setting is read only when the device release is strictly greater than
            // 2.2.0, as decided by chkSafetyOsVersion.
            val chkVersion = chkSafetyOsVersion("2.2.0")

            if (chkVersion) {
                strAndroidID =
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                if (!TextUtils.isEmpty(strAndroidID)) {
                    // Only a non-empty ID is stored, so a blank result is retried on the next
                    // call.
                    Core_AppPreference.setAndroidID(context, strAndroidID)
                }
            }

        }

        // Null from either source becomes an empty string, so callers always receive a non-null
        // String.
        return strAndroidID ?: ""

    }

    //-------------------------------------------------------------------------
    //
    // Safty Check Os Version : 단말 OS 버전과 기준 버전을 비교해서 알려준다.
    //
    //-------------------------------------------------------------------------
    fun chkSafetyOsVersion(inpOsVersion: String): Boolean {
        // Stays false unless a higher component is found, so an exactly equal version such as
        // "2.2" against "2.2.0" returns false.
        var bReturn = false

        val strOsVersion = Build.VERSION.RELEASE

        // '.' 단위의 숫자로 비교한다. (예: "10" 은 "2.2.0" 보다 크다)
        val strOsParts = strOsVersion.split(".")
        val inpOsParts = inpOsVersion.split(".")

        // Both lists are walked to the longer length, and a missing part counts as 0; "2.2" is
        // compared as 2, 2, 0.
        val nLen: Int = maxOf(strOsParts.size, inpOsParts.size)

        for (i in 0..nLen - 1) {
            // Only the leading digits of each part count, so "0-beta" reads as 0 and a part with
            // no leading digit also reads as 0.
            val nOs = strOsParts.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            val nInp = inpOsParts.getOrNull(i)?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0
            // 단말정보가 기준 OS 버전보다 크면 안전 버전이다.
            if (nOs > nInp) {
                // The first differing component decides the result; release "10" against "2.2.0"
                // stops at index 0 because 10 > 2.
                bReturn = true
                break
            }
            // 단말정보가 기준 OS 버전보다 작으면 안전하지 않는 버전이다.
            else if (nOs < nInp) {
                bReturn = false
                break
            }
        }

        return bReturn
    }

    //-------------------------------------------------------------------------
    //
    // Screen X pixels.
    //
    //-------------------------------------------------------------------------
    fun getIntScreenXpixels(context: Context): Int {
        val resources: Resources = context.getResources()
        val metrix: DisplayMetrics = resources.getDisplayMetrics()
        return metrix.widthPixels
    }

    //-------------------------------------------------------------------------
    //
    // Screen Y pixels.
    //
    //-------------------------------------------------------------------------
    fun getIntScreenYpixels(context: Context): Int {
        // Unlike the X variant, this one reads metrics through the application context.
        val resources: Resources = context.getApplicationContext().getResources()
        val metrix: DisplayMetrics = resources.getDisplayMetrics()
        return metrix.heightPixels
    }

    //-------------------------------------------------------------------------
    //
    // Device Country Code.
    //
    //-------------------------------------------------------------------------
    private var strCountryCode: String? = null

    fun getCountryCode(context: Context): String? {
        // Same first-call caching as getTimeZone: the country of the default locale is read once
        // and kept while it is non-empty.
        if (TextUtils.isEmpty(strCountryCode)) {
            val locale = Locale.getDefault()
            strCountryCode = locale.country
        }

        return strCountryCode
    }

    //-------------------------------------------------------------------------
    //
    // Get AdvertisingID.
    //
    //-------------------------------------------------------------------------
    fun getAdvertisingID(context: Context): String {
        var adInfo: AdvertisingIdClient.AdInfo? = null
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return adInfo!!.id
    }

    // Private client that gets the advertising ID without a client library by binding to the Play
    // services identifier service and calling it over Binder.
    private object AdvertisingIdClient {
        @Throws(Exception::class)
        fun getAdvertisingIdInfo(context: Context): AdInfo {
            // Rejects the main thread because getBinder blocks until onServiceConnected delivers
            // the binder, and that callback arrives on the main thread, so waiting there would
            // never finish.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw IllegalStateException(
                    "Cannot be called from the main thread"
                )
            }
            try {
                val pm = context.getPackageManager()
                // Throws NameNotFoundException when that package is absent, and the catch rethrows
                // it, so the method fails before trying to bind.
                pm.getPackageInfo("com.android.vending", 0)
            } catch (e: Exception) {
                throw e
            }
            val connection: AdvertisingConnection =
                AdvertisingConnection()
            val intent = Intent(
                "com.google.android.gms.ads.identifier.service.START"
            )
            intent.setPackage("com.google.android.gms")
            // BIND_AUTO_CREATE starts the service if needed; false means the system would not
            // bind, reported as an IOException.
            val isBound: Boolean = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            if (!isBound) {
                throw IOException("Google Play connection failed")
            }
            try {
                // getBinder blocks here until the connection callback has put the service binder
                // into the queue.
                val adInterface: AdvertisingInterface =
                    AdvertisingInterface(connection.getBinder())
                val info: AdInfo? = adInterface.getId()?.let {
                    AdInfo(
                        it,
                        adInterface.isLimitAdTrackingEnabled(true)
                    )
                }
                return info!!
            } catch (exception: Exception) {
                throw exception
            } finally {
                // Runs whether the reads succeed or throw, so the binding never outlives this
                // call.
                context.unbindService(connection)
            }
        }

        /**
         * Immutable holder for the ID and limit flag read from the service; the values are set
         * once in init and only exposed through getters.
         */
        class AdInfo(adId: String, isLimitAdTrackingEnabled: Boolean) {
            private val adId: String
            private val isLimitAdTrackingEnabled: Boolean
            val id: String
                get() = adId

            fun isLimitAdTrackingEnabled(): Boolean {
                return isLimitAdTrackingEnabled
            }

            init {
                this.adId = adId
                this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled
            }
        }

        private class AdvertisingConnection :
            ServiceConnection {
            /**
             * Guards getBinder so the single queued binder is taken at most once per connection
             * object; a second call throws IllegalStateException.
             */
            internal var retrieved: Boolean = false
            /**
             * Capacity 1: it holds exactly the one binder handed over from the callback thread to
             * the waiting caller.
             */
            private val queue: LinkedBlockingQueue<IBinder> =
                LinkedBlockingQueue(1)

            @Throws(InterruptedException::class)
            fun getBinder(): IBinder {
                if (retrieved) throw IllegalStateException()
                retrieved = true
                return queue.take()
            }

            override fun onServiceConnected(
                name: ComponentName,
                service: IBinder
            ) {
                try {
                    // put blocks if the queue is already full, and an interrupt during it is
                    // ignored, leaving the waiting caller without a binder.
                    queue.put(service)
                } catch (e: InterruptedException) {
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {}
        }

        /**
         * Minimal proxy that writes the Binder call parcels by hand instead of using a generated
         * AIDL stub.
         */
        private class AdvertisingInterface(binder: IBinder) :
            IInterface {
            private val binder: IBinder
            override fun asBinder(): IBinder {
                return binder
            }

            @Throws(RemoteException::class)
            fun getId(): String? {
                val data =
                    Parcel.obtain()
                val reply =
                    Parcel.obtain()
                var id: String?
                try {
                    // The interface token must match the descriptor the remote service expects, or
                    // the call is rejected.
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // Transaction code 1 with flags 0 is a synchronous call, so the reply is
                    // filled when transact returns.
                    binder.transact(1, data, reply, 0)
                    // Rethrows any exception the remote side wrote into the reply before the
                    // payload is read.
                    reply.readException()
                    id = reply.readString()
                } finally {
                    // Both parcels come from Parcel.obtain's pool and are returned in finally,
                    // even when the transaction throws.
                    reply.recycle()
                    data.recycle()
                }
                return id
            }

            @Throws(RemoteException::class)
            fun isLimitAdTrackingEnabled(paramBoolean: Boolean): Boolean {
                val data =
                    Parcel.obtain()
                val reply =
                    Parcel.obtain()
                var limitAdTracking: Boolean
                try {
                    data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                    // The boolean argument is sent as an int, 1 for true and 0 for false, after
                    // the interface token.
                    data.writeInt(if (paramBoolean) 1 else 0)
                    binder.transact(2, data, reply, 0)
                    reply.readException()
                    // Any non-zero int in the reply is read as true.
                    limitAdTracking = 0 != reply.readInt()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                return limitAdTracking
            }

            init {
                this.binder = binder
            }
        }
    }

    fun getPackageName(context: Context): String {
        return context.packageName
    }

    // 일련 번호
    fun makeUUID(): String {
        // One Calendar snapshot is used for every date field, so all parts come from the same
        // instant.
        val cal: Calendar = Calendar.getInstance()
        val df2: DecimalFormat = DecimalFormat("00")
        val df3: DecimalFormat = DecimalFormat("000")
        val df4: DecimalFormat = DecimalFormat("0000")

        var num = Random()
        // Random value from 0 to 999,999,999, padded to nine digits below; for example 42 becomes
        // "000000042".
        var n = num.nextInt(1000000000)

        var df5: DecimalFormat = DecimalFormat("000000000")

        // Concatenates a 4-digit year, 2-digit month (MONTH is zero-based, hence +1), day, hour,
        // minute, second, 3-digit milliseconds and the 9-digit random part, giving 26 characters;
        // two calls in the same millisecond differ only in the random suffix.
        var uuid =
            df4.format(cal.get(Calendar.YEAR)) + df2.format(cal.get(Calendar.MONTH) + 1) + df2.format(
                cal.get(
                    Calendar.DATE
                )
            ) + df2.format(cal.get(Calendar.HOUR_OF_DAY)) + df2.format(cal.get(Calendar.MINUTE)) + df2.format(
                cal.get(
                    Calendar.SECOND
                )
            ) + df3.format(cal.get(Calendar.MILLISECOND)) + df5.format(
                n
            )

        return uuid
    }

}
