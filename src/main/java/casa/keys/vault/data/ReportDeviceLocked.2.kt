package casa.keys.vault.data

import java.net.UnknownHostException

/**
 * Same exception type as offline mode; only the message tells them apart.
 */
private fun HttpClient.reportDeviceLocked(onFailure: (Exception) -> Unit) {
    onFailure(UnknownHostException("device is locked"))
}
