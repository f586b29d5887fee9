package casa.keys.vault.data

import java.net.UnknownHostException

private fun reportLocked(onFailure: (Exception) -> Unit) {
    // A locked device is also an UnknownHostException; only the message sets it apart from
    // offline.
    onFailure(UnknownHostException("device is locked"))
}
