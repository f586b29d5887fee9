/*
 * Holds an exception and hands it to a failure callback on deliver.
 */
package casa.keys.vault.data

internal class WalletGroupsExceptionDelivery(private val onFailure: (e: Exception) -> Unit,
                             private val e: Exception) {

    fun deliver() {
        onFailure(e)
    }
}
