/*
 * Packs an HTTP response code and body into a Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun getCoSigningWalletGroupsNetworkFailure(
    onFailure: (Repository.NetworkError) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
