/*
 * Reports a locked device as an UnknownHostException through the failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun HttpClient.reportLocked(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
