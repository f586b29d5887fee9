/*
 * Invoking hands the stored exception straight to the failure callback.
 */
package casa.keys.vault.data

class ParseFailureLauncher(private val onFailure: (Exception) -> Unit, private val e: Exception) {
    suspend operator fun invoke() = onFailure(e)
}
