package casa.keys.vault.data

class ExceptionNotifier(
  private val onFailure: (Exception) -> Unit,
  private val e: Exception
) {
  /**
   * Passes the stored exception to onFailure as is, on the calling thread.
   */
  fun invokeSuspend() {
    onFailure.invoke(e)
  }
}
