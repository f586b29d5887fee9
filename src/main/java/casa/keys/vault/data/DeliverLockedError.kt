/*
 * Reports a locked device by handing the failure callback an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

suspend fun deliverLockedError(onFailure: (Exception) -> Unit){
    onFailure(UnknownHostException("device is locked"))
}
