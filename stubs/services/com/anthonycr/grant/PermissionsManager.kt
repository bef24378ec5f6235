// Replacement for com.anthonycr.grant (not served): checks permissions, asks for the missing ones
// and answers the waiting actions from the activity's onRequestPermissionsResult.
package com.anthonycr.grant

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PermissionsManager private constructor() {
    companion object {
        private val instance = PermissionsManager()
        private const val REQUEST_CODE = 0x6A6

        @JvmStatic
        fun getInstance() = instance
    }

    private class Pending(val action: PermissionsResultAction, val waiting: MutableSet<String>)

    private val pending = ArrayList<Pending>()

    fun requestPermissionsIfNecessaryForResult(activity: Activity, permissions: Array<String>, action: PermissionsResultAction) {
        val missing = permissions.filter { ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            action.onGranted()
            return
        }
        pending.add(Pending(action, missing.toMutableSet()))
        ActivityCompat.requestPermissions(activity, missing.toTypedArray(), REQUEST_CODE)
    }

    fun notifyPermissionsChange(permissions: Array<String?>, results: IntArray) {
        for (item in pending.toList()) {
            for (i in permissions.indices) {
                val permission = permissions[i] ?: continue
                if (permission !in item.waiting) continue
                if (results.getOrNull(i) == PackageManager.PERMISSION_GRANTED) {
                    item.waiting.remove(permission)
                } else {
                    pending.remove(item)
                    item.action.onDenied(permission)
                    break
                }
            }
            if (item.waiting.isEmpty() && pending.remove(item)) item.action.onGranted()
        }
    }
}
