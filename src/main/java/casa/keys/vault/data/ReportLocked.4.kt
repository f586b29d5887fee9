package casa.keys.vault.data

import java.net.UnknownHostException

inline fun HttpClient.reportLocked(crossinline onFailure: (Exception) -> Unit) {
    // A locked device also surfaces as UnknownHostException; only the message tells these apart.
    onFailure(UnknownHostException("device is locked"))
}
