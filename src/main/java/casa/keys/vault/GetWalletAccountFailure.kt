package casa.keys.vault

import casa.keys.vault.model.WalletAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A continuation accepts only one resume, so this must not be invoked after the matching success
 * callback.
 */
internal class GetWalletAccountFailure constructor(
    private val continuation: Continuation<WalletAccount>
) : (Exception) -> Unit {
    override fun invoke(e: Exception) {
        continuation.resumeWithException(e)
    }
}
