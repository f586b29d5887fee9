/*
 * Reports offline mode by invoking onFailure directly with an UnknownHostException, on the calling
 * thread.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

private fun HttpClient.reportOfflineMode(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
