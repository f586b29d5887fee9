/*
 * Reports offline mode by handing the failure callback an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

suspend fun deliverOfflineError(onFailure: (Exception) -> Unit){
    onFailure(UnknownHostException("offline mode == true"))
}
