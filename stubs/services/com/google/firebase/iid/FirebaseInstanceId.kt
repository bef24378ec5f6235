// Stand-in for firebase-iid's FirebaseInstanceId: the real one needs Google Play services, which
// no machine here runs. It makes one random token for the process and keeps it.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }

    private val result = object : InstanceIdResult {
        override val id = UUID.randomUUID().toString()
        override val token = "stand-in-token-" + UUID.randomUUID().toString().replace("-", "")
    }

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(result)
}
