/*
 * Reports a locked device to a failure callback as an UnknownHostException on deliver.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class WalletGroupsLockedDelivery(private val onFailure: (e: Exception) -> Unit) {

    fun deliver() {
        onFailure(UnknownHostException("device is locked"))
    }
}
