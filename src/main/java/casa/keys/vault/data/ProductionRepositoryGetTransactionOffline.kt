/*
 * Reports offline mode as an UnknownHostException through the failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun HttpClient.reportOffline(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
