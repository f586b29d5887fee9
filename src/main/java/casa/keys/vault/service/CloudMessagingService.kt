/*
 * Receives Firebase Cloud Messaging callbacks and passes them to the app's redux Dispatcher. A
 * refreshed token is dispatched as an update action. An incoming message is logged, may raise a
 * local notification, and then has its data map dispatched as a generic update. Both callbacks
 * call inject() before the injected fields are used.
 */
package casa.keys.vault.service

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Notifications
import casa.keys.vault.Repository
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.GenericDataUpdateNotification
import casa.keys.vault.redux.impl.action.UpdateCloudMessagingTokenAction
import casa.keys.vault.safeLet
import casa.keys.vault.util.inject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import javax.inject.Inject

class CloudMessagingService : FirebaseMessagingService() {
	
	@Inject
	lateinit var repository: Repository
	
	@Inject
	lateinit var notifications: Notifications
	
	override fun onNewToken(token: String) {
		logger.info("Refreshed token")
		this.inject()
		
		// When Dispatcher.instance is null, nothing is dispatched and the token goes only to the
		// log.
		Dispatcher.instance?.dispatch(action = UpdateCloudMessagingTokenAction(fcmToken = token))
	}
	
	override fun onMessageReceived(remoteMessage: RemoteMessage) {
		this.inject()
		logger.info("remoteMessage received: $remoteMessage")
		// The notification payload is only logged. A local notification depends on the data map's
		// "title" entry, and a missing data "body" becomes a single space.
		remoteMessage.notification?.let {
			logger.debug("notification: title=${it.title}, body=${it.body}")
		}
		remoteMessage.data.forEach { (key, value) ->
			logger.debug("data entry: $key->$value")
		}
		
		// Show a notification when the data payload carries a title
		safeLet(remoteMessage.data["title"], remoteMessage.data["body"] ?: " ") { title: String, body: String ->
			notifications.genericExpirationShow(title = title, body = body)
		}
		// The data map is dispatched whether or not a notification was shown.
		Dispatcher.instance?.dispatch(action = GenericDataUpdateNotification(data = remoteMessage.data))
	}
	
	companion object : LoggerCompanion(CloudMessagingService::class)
	
}
