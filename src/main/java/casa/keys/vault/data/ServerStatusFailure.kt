package casa.keys.vault.data

typealias ServerStatusFailure = (Exception) -> Unit

// hands the exception of a failed server status call to the failure callback
internal fun deliverServerStatusFailure(onFailure: ServerStatusFailure, e: Exception) {
  // The exception passes through unchanged. Nothing here wraps or logs it.
  onFailure(e)
}
