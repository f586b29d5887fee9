/*
 * Success callback that resumes the coroutine awaiting a wallet account, making the received
 * account the call's result.
 */
package casa.keys.vault

import casa.keys.vault.model.WalletAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class GetWalletAccountSuccess constructor(
    private val continuation: Continuation<WalletAccount>
) : (WalletAccount) -> Unit {
    override fun invoke(ret: WalletAccount) {
        continuation.resume(ret)
    }
}
