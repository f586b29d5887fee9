package casa.keys.vault.data

import java.net.UnknownHostException

class OfflineNotifier(private val onFailure: (Exception) -> Unit) {
  fun invokeSuspend() {
    // Offline mode surfaces as UnknownHostException, the same type as a failed host lookup.
    onFailure.invoke(UnknownHostException("offline mode == true"))
  }
}
