/*
 * Passes the stored exception unchanged to the failure callback when run.
 */
package casa.keys.vault.data

internal class DoAuthGetFailure(
  private val onFailure: (Exception) -> Unit,
  private val e: Exception
) {
  fun run() {
    onFailure(e)
  }
}
