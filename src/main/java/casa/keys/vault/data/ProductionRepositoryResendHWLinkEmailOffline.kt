/*
 * Reports offline mode to the failure callback as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class ProductionRepositoryResendHWLinkEmailOffline(
    private val onFailure: (Exception) -> Unit
) {
    suspend fun run() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
