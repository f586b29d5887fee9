// Stand-in for Firebase Crashlytics (a service not rebuilt here): keeps the custom keys the app sets.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    val customKeys: MutableMap<String, Any> = mutableMapOf()

    fun setCustomKey(key: String, value: Boolean) {
        customKeys[key] = value
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
