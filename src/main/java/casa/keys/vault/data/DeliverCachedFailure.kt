/*
 * Invoking it hands the stored exception to the stored failure callback.
 */
package casa.keys.vault.data

class DeliverCachedFailure internal constructor(
    private val onFailure: (e: Throwable) -> Unit,
    private val e: Exception,
) {
    operator fun invoke() {
        onFailure(e)
    }
}
