package casa.keys.vault.data

/**
 * Forwards the exception unchanged on the caller's thread, without switching dispatcher.
 */
internal fun deliverException(onFailure: (Throwable) -> Unit, e: Exception) {
  onFailure(e)
}
