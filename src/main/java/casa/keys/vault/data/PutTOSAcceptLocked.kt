/*
 * Reports a locked device to onFailure as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

 suspend fun putTOSAcceptLocked(onFailure: (e: Exception) -> Unit) {
    val e = UnknownHostException("device is locked")
    onFailure(e)
}
