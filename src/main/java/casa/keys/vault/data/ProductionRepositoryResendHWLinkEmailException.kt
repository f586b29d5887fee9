/*
 * Passes the stored exception to the failure callback when run is called.
 */
package casa.keys.vault.data

class ProductionRepositoryResendHWLinkEmailException(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception
) {
    suspend fun run() {
        onFailure(e)
    }
}
