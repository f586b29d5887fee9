/*
 * Reports a locked device to the failure callback as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

inline fun getDevicesLockedFailure(
    crossinline onFailure: (Throwable) -> Unit,
) {
    onFailure(UnknownHostException("device is locked"))
}
