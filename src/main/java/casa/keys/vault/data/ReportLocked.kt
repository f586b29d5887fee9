package casa.keys.vault.data

import java.net.UnknownHostException

// reports that the device is locked
private fun reportLocked(onFailure: (Exception) -> Unit) {
    // Same exception type as offline mode. Only the message tells them apart.
    onFailure.invoke(UnknownHostException("device is locked"))
}
