/*
 * Holds a failure callback and an exception; invoke passes the exception to the callback.
 */
package casa.keys.vault.data

class TransactionFailureDelivery(private val onFailure: (Exception) -> Unit, private val e: Exception) {
  fun invoke() {
    onFailure(e)
  }
}
