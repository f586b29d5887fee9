package casa.keys.vault.data

import java.net.UnknownHostException

fun reportLocked(onFailure: (Exception) -> Unit) {
    // Uses the same exception type as offline mode; only the message differs.
    onFailure(UnknownHostException("device is locked"))
}
