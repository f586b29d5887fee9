/*
 * Bridges a success callback into a suspended coroutine, resuming it with the received
 * WalletAccount; invoke once.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.WalletAccount
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class WalletAccountSuccessCallback(private val c: Continuation<WalletAccount>) : (WalletAccount) -> Unit {
    override fun invoke(p1: WalletAccount) {
        c.resume(p1)
    }
}
