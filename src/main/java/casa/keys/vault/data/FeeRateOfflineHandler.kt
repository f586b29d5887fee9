/*
 * Reports offline mode to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun reportFeeRateOffline(onFailure: (error: Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
