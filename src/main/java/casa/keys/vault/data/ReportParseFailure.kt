/*
 * Passes the given exception unchanged to the supplied failure callback.
 */
package casa.keys.vault.data

fun reportParseFailure(onFailure: (Exception) -> Unit, e: Exception) {
    onFailure(e)
}
