/*
 * Asks the shared display to show the no-network error.
 */
package casa.keys.vault.logic

class OnSelect4NoNetworkError internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {
    suspend operator fun invoke() = impl.display.showNoNetworkError()
}
