/*
 * Passes a caught exception unchanged to the caller's failure callback.
 */
package casa.keys.vault.data

private fun postCreateRecoveryQuestionsFailure(onFailure: (Throwable) -> Unit, e: Exception) {
    onFailure(e)
}
