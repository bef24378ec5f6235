// Stand-in for firebase-iid's InstanceIdResult (its token needs Google Play services).
package com.google.firebase.iid

interface InstanceIdResult {
    val id: String
    val token: String
}
