/*
 * On invoke(), hands the failure callback a new UnknownHostException stating offline mode is on.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class OfflineFailure(private val onFailure: (exception: Exception) -> Unit) {

    operator fun invoke() = onFailure(UnknownHostException("offline mode == true"))

}
