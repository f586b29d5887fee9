package casa.keys.vault.data

import java.net.UnknownHostException

class LockedNotifier(private val onFailure: (Exception) -> Unit) {
  fun invokeSuspend() {
    // A locked device also surfaces as UnknownHostException, distinguishable only by message.
    onFailure.invoke(UnknownHostException("device is locked"))
  }
}
