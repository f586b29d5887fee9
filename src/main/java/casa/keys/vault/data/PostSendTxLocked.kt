/*
 * Reports a locked device as a failure, using UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun HttpClient.postSendTxLocked(onFailure: (Exception) -> Unit ){
    onFailure(UnknownHostException("device is locked"))
}
