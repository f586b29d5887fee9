// Stand-in for com.datadog.android.Datadog (Datadog SDK 1.x, not served by any registry); the service is not rebuilt.
package com.datadog.android

object Datadog {
    /** The user id that Datadog would attach to the app's logs and traces. */
    @Volatile
    var userId: String? = null
        private set

    fun setUserInfo(id: String?) {
        userId = id
    }
}
