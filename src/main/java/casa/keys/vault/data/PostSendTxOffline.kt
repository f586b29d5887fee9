/*
 * Reports offline mode as a failure, using UnknownHostException as the locked case does.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun HttpClient.postSendTxOffline(onFailure: (Exception) -> Unit ){
    onFailure(UnknownHostException("offline mode == true"))
}
