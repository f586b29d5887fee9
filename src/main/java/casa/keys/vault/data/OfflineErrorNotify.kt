/*
 * Reports offline mode to onFailure as an UnknownHostException, on the calling thread.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class OfflineErrorNotify(
    private val onFailure: (Throwable) -> Unit,
) {
    fun run() {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
