/*
 * Function object passing each value unchanged to the wrapped success callback.
 */
package casa.keys.vault.data

class SuccessForwarder(private val onSuccess:(Any)->Unit):(Any)->Unit {
    override fun invoke(it: Any) {
        onSuccess(it)
    }
}
