package casa.keys.vault.data

import java.net.UnknownHostException

internal suspend fun notifyLocked(
    onFailure: (Exception) -> Unit
) {
    // A locked device also surfaces as UnknownHostException, indistinguishable from offline by
    // type.
    onFailure(UnknownHostException("device is locked"))
}
