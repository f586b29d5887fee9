/*
 * Wraps an HTTP response code and body into a Repository.NetworkError and hands it to a failure
 * callback on deliver.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal class WalletGroupsNetworkErrorDelivery(private val onFailure: (e: Exception) -> Unit,
                                private val responseCode: Int,
                                private val bodyString: String?) {

    fun deliver() {
        // A null body becomes an empty string.
        onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty()))
    }
}
