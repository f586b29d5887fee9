/*
 * Reports a locked device to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private suspend fun lockedBlock(
    onFailure: (error: Throwable) -> Unit,
) {
    onFailure(UnknownHostException(
        "device is locked"
    ))
}
