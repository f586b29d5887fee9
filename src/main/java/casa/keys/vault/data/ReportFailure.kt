/*
 * Calls the failure callback directly, without launching a coroutine or switching dispatcher.
 */
package casa.keys.vault.data

@Suppress("NOTHING_TO_INLINE")
private suspend inline fun reportFailure(
    onFailure: (Throwable) -> Unit, e: Exception
) {
    onFailure(e)
}
