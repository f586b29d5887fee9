/*
 * Reports a locked device to the failure callback as UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private fun postCreateRecoveryQuestionsLocked(onFailure: (Throwable) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
