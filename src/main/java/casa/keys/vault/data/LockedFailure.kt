/*
 * On invoke(), hands the failure callback a new UnknownHostException saying the device is locked.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

internal class LockedFailure(private val onFailure: (exception: Exception) -> Unit) {

    operator fun invoke() = onFailure(UnknownHostException("device is locked"))

}
