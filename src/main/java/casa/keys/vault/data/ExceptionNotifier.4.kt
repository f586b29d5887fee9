package casa.keys.vault.data

internal class ExceptionNotifier(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception,
) {

    /**
     * Passes the exception through unchanged on the caller's thread, without logging.
     */
    fun run() {
        onFailure(e)
    }
}
