/*
 * When invoked, reports offline mode to the failure handler as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class DeleteAuthOfflineLambda(private val onFailure: ExceptionHandler) {
    suspend operator fun invoke() {
        onFailure(
            UnknownHostException("offline mode == true")
        )
    }
}
