package casa.keys.vault.data

import java.net.UnknownHostException

fun lockedFailure(
    onFailure: (Any?) -> Unit
): Unit
{
    // A locked device is also reported as an UnknownHostException. Only the message tells it apart
    // from offline mode.
    onFailure(UnknownHostException("device is locked"))
}
