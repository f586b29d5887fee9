/*
 * Reports offline mode to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun productionRepositoryDoAuthPutOffline(onFailure: (Exception) -> Unit) {
        onFailure(
            UnknownHostException("offline mode == true")
        )
    }
