/*
 * Fails a request for a locked device by passing onFailure an UnknownHostException right away.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun deliverLocked(onFailure:(e:Exception)->Unit) {
    onFailure(UnknownHostException("device is locked"))
}
