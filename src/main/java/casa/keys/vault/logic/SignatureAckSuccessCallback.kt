/*
 * Bridges a success callback into a suspended coroutine, resuming it with the received
 * SignatureAck; invoke once.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.SignatureAck
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SignatureAckSuccessCallback(private val c: Continuation<SignatureAck>) : (SignatureAck) -> Unit {
    override fun invoke(p1: SignatureAck) {
        c.resume(p1)
    }
}
