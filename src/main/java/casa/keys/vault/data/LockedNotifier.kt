/*
 * Invoking reports a locked device as an UnknownHostException to the callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class LockedNotifier(private val onFailure: (Exception) -> Unit) {
    suspend operator fun invoke() {
        onFailure(UnknownHostException("device is locked"))
    }
}
