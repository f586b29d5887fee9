package casa.keys.vault.data

import casa.keys.vault.Repository

/** Reports a network error fetching device groups to [onFailure]. */
class ReportDeviceGroupsNetworkError(
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {
    /**
     * Passes the HTTP status code and raw body together, on the calling thread rather than the
     * main dispatcher.
     */
    fun run() = onFailure(Repository.NetworkError(responseCode, bodyString))
}
