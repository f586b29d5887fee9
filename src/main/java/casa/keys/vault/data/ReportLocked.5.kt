package casa.keys.vault.data

import java.net.UnknownHostException

private inline fun reportLocked(
    crossinline onFailure: (Throwable?) -> Unit
) {
    // Same exception type as offline; only the message tells a locked device apart.
    onFailure(UnknownHostException("device is locked"))
}
