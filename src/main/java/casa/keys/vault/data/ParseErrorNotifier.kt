/*
 * Stores an exception with its failure callback, and hands the exception to that callback when
 * invokeSuspend is called.
 */
package casa.keys.vault.data

class ParseErrorNotifier(
  private val onFailure: (Exception) -> Unit,
  private val e: Exception
) {
  fun invokeSuspend() {
    onFailure.invoke(e)
  }
}
