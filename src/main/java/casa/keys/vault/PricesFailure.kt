/*
 * Error callback that resumes a coroutine awaiting Prices by throwing the given exception.
 */
package casa.keys.vault

import casa.keys.vault.model.Prices
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class PricesFailure(
    private val continuation: Continuation<Prices>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
