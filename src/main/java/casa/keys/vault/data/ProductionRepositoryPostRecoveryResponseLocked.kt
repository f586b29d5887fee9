/*
 * Reports a locked device to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun productionRepositoryPostRecoveryResponseLocked(
    onFailure: (e: Throwable) -> Unit
) {
    onFailure(UnknownHostException("device is locked"))
}
