package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Uses the same exception type as an unresolved host; only the message differs.
 */
fun reportOffline(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("offline mode == true"))
}
