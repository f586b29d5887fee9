package casa.keys.vault.data

/**
 * Auth deletion failure
 * @param onFailure
 * @param e
 */
internal fun authDeleteFailure(onFailure: (e: Exception) -> Unit, e: Exception) {
    // Forwards e unchanged on the calling thread, with no logging and no switch to Main.
    onFailure(e)
}
