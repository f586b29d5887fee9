/*
 * Has the shared logic object's display show the no-network error each time it is invoked.
 */
package casa.keys.vault.logic

internal class NoNetworkErrorDisplay(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showNoNetworkError()
    }
}
