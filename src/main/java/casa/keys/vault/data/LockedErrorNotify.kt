/*
 * Reports a locked device to onFailure as an UnknownHostException, on the calling thread.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

class LockedErrorNotify(
    private val onFailure: (Throwable) -> Unit,
) {
    fun run() {
        onFailure(UnknownHostException("device is locked"))
    }
}
