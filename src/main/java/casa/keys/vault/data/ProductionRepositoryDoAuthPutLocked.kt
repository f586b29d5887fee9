/*
 * Reports a locked device to the failure callback as an UnknownHostException.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun productionRepositoryDoAuthPutLocked(onFailure: (Exception) -> Unit) {
        onFailure(UnknownHostException("device is locked"))
    }
