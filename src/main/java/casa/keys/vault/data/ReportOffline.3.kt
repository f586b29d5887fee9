package casa.keys.vault.data

import java.net.UnknownHostException

@Suppress("NOTHING_TO_INLINE")
private suspend inline fun reportOffline(onFailure: (Throwable) -> Unit) {
    // Offline is reported as UnknownHostException; only the message distinguishes it.
    onFailure(UnknownHostException("offline mode == true"))
}
