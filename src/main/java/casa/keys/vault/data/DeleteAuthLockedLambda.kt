/*
 * When invoked, reports a locked device to the failure handler as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class DeleteAuthLockedLambda(private val onFailure: ExceptionHandler) {
    suspend operator fun invoke() {
        onFailure(
            UnknownHostException("device is locked")
        )
    }
}
