package casa.keys.vault.data

import java.net.UnknownHostException

@Suppress("NOTHING_TO_INLINE")
private suspend inline fun reportLocked(onFailure: (Throwable) -> Unit) {
    // Same exception type as offline mode; only the message tells them apart.
    onFailure(UnknownHostException("device is locked"))
}
