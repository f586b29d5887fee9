package casa.keys.vault.data

import casa.keys.vault.Repository

internal class NetworkErrorNotifier(
    private val onFailure: (Exception) -> Unit,
    private val responseCode: Int,
    private val bodyString: String,
) {

    /**
     * Calls onFailure directly on the caller's thread, with no dispatcher switch.
     */
    fun run() {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
