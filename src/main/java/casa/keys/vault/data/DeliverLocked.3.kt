package casa.keys.vault.data

import java.net.UnknownHostException

class DeliverLocked internal constructor(
    private val onFailure: (Throwable) -> Unit
) {
    operator fun invoke() {
        // Same exception type as DeliverOffline; only the message tells them apart.
        onFailure(UnknownHostException(("device is locked")))
    }
}
