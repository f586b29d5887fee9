/*
 * Forwards the given exception unchanged to the onFailure callback.
 */
package casa.keys.vault.data

fun getTransactionOnFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
