/*
 * Callback that passes every result unchanged to the wrapped onSuccess.
 */
package casa.keys.vault.data

class ForwardResult(val onSuccess: (Any) -> Unit) : (Any) -> Unit {
  override operator fun invoke(it: Any) {
    this.onSuccess.invoke(it)
  }
}
