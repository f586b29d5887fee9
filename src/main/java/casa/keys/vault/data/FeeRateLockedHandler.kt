/*
 * Reports a locked device to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun reportFeeRateLocked(onFailure: (error: Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
