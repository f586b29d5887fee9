/*
 * Turns the callback-based Firebase messaging token request into a suspend function. The coroutine
 * waits until the task's completion listener fires. It then resumes with the token, or with null
 * when the task failed or reading its result threw. Each outcome is logged through
 * CloudMessagingService's logger.
 */
package casa.keys.vault.service

import casa.keys.vault.CloudMessaging
import casa.keys.vault.safeMessage
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CloudMessagingImpl : CloudMessaging {
	override suspend fun getCloudMessagingToken(): String? {
		return suspendCoroutine { continuation ->
			FirebaseMessaging.getInstance().token
				.addOnCompleteListener { task ->
					try {
						if (!task.isSuccessful) {
							CloudMessagingService.logger.error("getInstanceId failed", task.exception)
							// A failed task yields null rather than an exception, so callers must
							// read null as "no token".
							continuation.resume(null)
							return@addOnCompleteListener
						}
						
						// Get the messaging token
						try {
							val token = task.result
							CloudMessagingService.logger.info("getInstanceId succeeded")
							continuation.resume(token)
						} catch (e: Exception) {
							CloudMessagingService.logger.error(e.safeMessage, e)
							continuation.resume(null)
						}
					} catch (e: Exception) {
						CloudMessagingService.logger.error(e.safeMessage, e)
						continuation.resume(null)
					}
				}
		}
	}
}
