/*
 * Passes its stored exception to the failure callback when invoked.
 */
package casa.keys.vault.data

class ExceptionNotifier(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception) {
    suspend operator fun invoke() {
        onFailure(e)
    }
}
