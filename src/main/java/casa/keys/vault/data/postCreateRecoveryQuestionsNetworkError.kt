/*
 * Wraps the response code and body in Repository.NetworkError for onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

private fun postCreateRecoveryQuestionsNetworkError(onFailure: (Throwable) -> Unit, responseCode: Int, bodyString: String) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
