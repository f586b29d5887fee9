/*
 * Success callback that resumes a coroutine awaiting a FeeRate with the FeeRate it receives.
 */
package casa.keys.vault

import casa.keys.vault.model.FeeRate
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FeeRateSuccess(
    private val continuation: Continuation<FeeRate>
) : (FeeRate) -> Unit {
    override fun invoke(ret: FeeRate) = continuation.resume(ret)
}
