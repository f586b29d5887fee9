// Stand-in for Firebase Cloud Messaging's message (a service not rebuilt here): its data and notification.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)

    override fun toString() = "RemoteMessage(data=$data)"
}
