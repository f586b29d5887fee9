/*
 * Error callback for a coroutine awaiting wallet groups, which rethrows the passed exception where
 * that coroutine suspended.
 */
package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class CoSigningWalletGroupsFailure(
    private val continuation: Continuation<List<WalletGroup>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) = continuation.resumeWithException(e)
}
