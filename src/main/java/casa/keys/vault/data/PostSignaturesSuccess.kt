/*
 * Casts the response to SignatureAck and hands it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.SignatureAck

fun postSignaturesSuccess(
   onSuccess: (SignatureAck) -> Unit,
   respObj: Any?
) {
    onSuccess(respObj as SignatureAck)
}
