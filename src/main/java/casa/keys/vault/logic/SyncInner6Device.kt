/*
 * Wraps repository.getDevice as a suspending call that yields the device, null for a missing one,
 * or throws other failures.
 */
package casa.keys.vault.logic

import casa.keys.vault.Repository
import casa.keys.vault.model.DeviceGroup
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Resolves to null when the device is not found (HTTP 404).
 */
suspend fun BackupLogic.syncInner6Device(deviceId: String) = suspendCoroutine<DeviceGroup.Device?> { continuation ->
    repository.getDevice(
            deviceId,
            true,
            { continuation.resume(it) },
            {
                // Only a NetworkError with code 404 counts as missing; code 500 or any other error
                // type is rethrown.
                if (it is Repository.NetworkError && it.code == 404) {
                    continuation.resume(null)
                } else {
                    continuation.resumeWithException(it)
                }
            })
}
