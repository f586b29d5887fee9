/*
 * Passes the caught exception straight to the failure callback.
 */
package casa.keys.vault.data

fun deliverTosFailure(onFailure: (Throwable) -> Unit, e: Exception) {
    onFailure(e)
}
