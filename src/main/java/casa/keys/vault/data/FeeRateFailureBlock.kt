/*
 * Holds an exception and passes it to onFailure when run is called.
 */
package casa.keys.vault.data

internal class FeeRateFailureBlock(private val onFailure: (e: Exception) -> Unit,
                                   private val e: Exception) {
    fun run() {
        onFailure(e)
    }

}
