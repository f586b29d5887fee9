package casa.keys.vault.data

import casa.keys.vault.Repository

class DeliverNetworkError internal constructor(
    private val onFailure: (throws: Throwable) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {
    /**
     * Status code and raw body reach onFailure together in one NetworkError.
     */
    operator fun invoke() {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
