/*
 * Invoking reports offline mode as an UnknownHostException to the failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class OfflineNotifier(private val onFailure: (Exception) -> Unit) {
    suspend operator fun invoke() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
