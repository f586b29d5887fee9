/*
 * Turns a CasaTx callback into coroutine resumption, handing the value to the waiting caller;
 * invoke at most once.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.CasaTx
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class CasaTxSuccessCallback(private val c: Continuation<CasaTx>) : (CasaTx) -> Unit {
    override fun invoke(p1: CasaTx) {
        c.resume(p1)
    }
}
