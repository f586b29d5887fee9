/*
 * Reports a locked device to the failure callback as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class ProductionRepositoryResendHWLinkEmailLocked(
    private val onFailure: (Exception) -> Unit
) {
    suspend fun run() {
        onFailure(UnknownHostException("device is locked"))
    }
}
