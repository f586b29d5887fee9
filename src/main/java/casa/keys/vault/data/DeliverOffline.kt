/*
 * Fails a request in offline mode by passing onFailure an UnknownHostException right away.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

fun deliverOffline(onFailure:(e:Exception)->Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
