/*
 * Reports a locked device as an UnknownHostException through the failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal inline fun notifySigLocked(
    onFailure: (exception: Exception) -> Any?,
) {
    onFailure(UnknownHostException("device is locked"))
}
