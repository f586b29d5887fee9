/*
 * Reports a non-success HTTP reply by passing its status code and body to onFailure as a
 * Repository.NetworkError.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal class ProductionRepositoryGetUserDoAuthGetNetworkError(
    private val onFailure: (Exception) -> Unit,
    private val respCode: Int,
    private val response: String
) {
    public suspend fun run() {
        onFailure(Repository.NetworkError(respCode, response))
    }
}
