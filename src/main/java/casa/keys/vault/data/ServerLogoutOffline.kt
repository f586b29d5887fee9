/*
 * Reports offline mode to the failure callback as an UnknownHostException with a fixed message.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal fun reportOffline(onFailure: (Any) -> Unit) { onFailure(UnknownHostException("offline mode == true")) }
