/*
 * Reports offline mode as an UnknownHostException through the failure callback.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal inline fun notifySigOffline(
    onFailure: (exception: Exception) -> Any?,
) {
    onFailure(UnknownHostException("offline mode == true"))
}
