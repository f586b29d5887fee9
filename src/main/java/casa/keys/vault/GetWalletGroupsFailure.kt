package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback that turns a failed wallet-group request into an exception thrown at the
 * suspended caller.
 */
internal class GetWalletGroupsFailure constructor(
    private val continuation: Continuation<List<WalletGroup>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
