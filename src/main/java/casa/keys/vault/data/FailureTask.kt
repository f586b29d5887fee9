/*
 * Passes a stored exception to the failure callback when run.
 */
package casa.keys.vault.data

class FailureTask(private val onFailure: (e: Exception) -> Unit, private val e: Exception) {

  fun run() {
    onFailure(e)
  }
}
