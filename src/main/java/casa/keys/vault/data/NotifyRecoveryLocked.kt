/*
 * Reports a locked device to the failure callback as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun notifyRecoveryLocked(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
