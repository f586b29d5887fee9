/*
 * Passes the given exception unchanged to the failure callback.
 */
package casa.keys.vault.data

fun putDeviceCompromisedFailure(
    onFailure: (Exception) -> Unit,
    e: Exception
) {
    onFailure(e)
}
