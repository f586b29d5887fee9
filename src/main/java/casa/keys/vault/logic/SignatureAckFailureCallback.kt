/*
 * Bridges a failure callback into a suspended coroutine, throwing the given exception where it
 * awaits a SignatureAck.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.SignatureAck
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class SignatureAckFailureCallback(private val c: Continuation<SignatureAck>) : (Exception) -> Unit {
    override fun invoke(p1: Exception) {
        c.resumeWithException(p1)
    }
}
