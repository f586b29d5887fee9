package casa.keys.vault.data

import java.net.UnknownHostException

class DeliverOffline internal constructor(private val onFailure: (e: Throwable) -> Unit) {
    operator fun invoke() {
        // Offline mode is reported as UnknownHostException, the type a failed DNS lookup throws.
        onFailure(UnknownHostException(("offline mode == true")))
    }
}
