/*
 * Reports offline mode to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private fun postCreateRecoveryQuestionsOffline(onFailure: (Throwable) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
