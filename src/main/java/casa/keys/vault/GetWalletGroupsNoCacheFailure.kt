package casa.keys.vault

import casa.keys.vault.model.WalletGroup
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * Error callback paired with the no-cache wallet-group success callback; it resumes the same
 * continuation type with an exception.
 */
internal class GetWalletGroupsNoCacheFailure constructor(
    private val continuation: Continuation<List<WalletGroup>>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
