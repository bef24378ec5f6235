// Replacement for com.anthonycr.grant (not served): the callback for a permission request.
package com.anthonycr.grant

abstract class PermissionsResultAction {
    abstract fun onGranted()
    abstract fun onDenied(permission: String)
}
