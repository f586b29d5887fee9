/*
 * When invoked, wraps a failed response's status code and body into a Repository.NetworkError for
 * the failure handler.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class GetAuthFailureLambda(
    private val onFailure: ExceptionHandler,
    private val responseCode: Int,
    private val bodyString: String
) {
    suspend operator fun invoke() {
        onFailure(
            Repository.NetworkError(responseCode, bodyString)
        )
    }
}
