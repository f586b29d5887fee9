/*
 * Wraps an HTTP response code and body in Repository.NetworkError for onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class CoSigningWalletGroupsNetworkFailure(
    private val onFailure: (Any) -> Unit,
    private val responseCode: Int,
    private val bodyString: String?
){
    /**
     * A null body becomes an empty string.
     */
    suspend operator fun invoke() = onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty()))
}
