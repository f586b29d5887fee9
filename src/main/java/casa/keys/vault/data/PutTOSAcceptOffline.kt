/*
 * Reports offline mode to onFailure as an UnknownHostException, like the locked-device case.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

 suspend fun putTOSAcceptOffline(onFailure: (e: Exception) -> Unit) {
    val e = UnknownHostException("offline mode == true")
    onFailure(e)
}
