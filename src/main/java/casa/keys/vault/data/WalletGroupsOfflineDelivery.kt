/*
 * Reports offline mode to a failure callback as an UnknownHostException on deliver.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class WalletGroupsOfflineDelivery(private val onFailure: (e: Exception) -> Unit) {

    fun deliver() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
