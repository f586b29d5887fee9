/*
 * Reports a locked device to the failure callback as UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun notifyLocked(onFailure: (Throwable) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
