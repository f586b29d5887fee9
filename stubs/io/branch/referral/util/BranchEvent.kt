// Stand-in for the Branch SDK's event (see ../Branch.kt): the events the app logs, kept on the device.
package io.branch.referral.util

import android.content.Context

class BranchEvent(val eventName: String) {
    val customData: MutableMap<String, String> = mutableMapOf()

    fun addCustomDataProperty(propertyName: String, propertyValue: String) = apply { customData[propertyName] = propertyValue }

    fun logEvent(context: Context): Boolean {
        logged += this
        return true
    }

    companion object {
        /** The events logged in this process, oldest first. */
        val logged: MutableList<BranchEvent> = mutableListOf()
    }
}
