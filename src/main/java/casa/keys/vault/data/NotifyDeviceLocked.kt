/*
 * Reports a locked device to onFailure as an UnknownHostException, synchronously on the caller's
 * thread.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun HttpClient.notifyDeviceLocked(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
