/*
 * run casts the stored response to RecoveryRequest for onSuccess; a value of another type fails
 * the cast.
 */
package casa.keys.vault.data

import casa.keys.vault.model.RecoveryRequest

class RecoveryChallengeSuccess(
    private val onSuccess: (result: RecoveryRequest) -> Unit,
    private val respObj: Any?,
) {
    fun run() {
        onSuccess(respObj as RecoveryRequest)
    }
}
