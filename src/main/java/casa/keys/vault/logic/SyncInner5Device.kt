/*
 * Turns the callback-based repository.getDevice lookup into a suspending call.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Returns the device given to the success callback or throws the error given to the failure
 * callback, suspending until one arrives.
 */
suspend fun BackupLogic.syncInner5Device(deviceId: String) = suspendCoroutine<DeviceGroup.Device> { continuation ->
    repository.getDevice(
            deviceId,
            true,
            { continuation.resume(it) },
            { continuation.resumeWithException(it) })
}
