/*
 * Reports a locked device as an UnknownHostException, calling onFailure synchronously.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun reportLockedError(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
