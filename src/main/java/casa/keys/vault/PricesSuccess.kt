/*
 * Success callback that resumes a coroutine awaiting Prices with the Prices value passed in.
 */
package casa.keys.vault

import casa.keys.vault.model.Prices
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PricesSuccess(
    private val continuation: Continuation<Prices>
) : (Prices) -> Unit {
    override fun invoke(ret: Prices) = continuation.resume(ret)
}
