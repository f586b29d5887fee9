/*
 * Wraps the response code and body text in Repository.NetworkError and hands it to onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun ProductionRepositorySovereignRecoveryNetworkError(
    onFailure: (java.lang.Exception) -> Unit, responseCode: Int, bodyString: String,
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
