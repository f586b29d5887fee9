/*
 * Binds a failure callback to an exception; invoke() passes that exception to it.
 */
package casa.keys.vault.data

internal class ExceptionFailure(
        private val onFailure: (exception: Exception) -> Unit,
        private val e: Exception) {

    operator fun invoke() = onFailure(e)

}
