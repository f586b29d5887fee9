/*
 * Passes a caught exception unchanged to the failure callback.
 */
package casa.keys.vault.data

fun productionRepositoryDoAuthPutException(
        onFailure: (Exception) -> Unit,
        e: Exception
    ) {
        onFailure(e)
    }
