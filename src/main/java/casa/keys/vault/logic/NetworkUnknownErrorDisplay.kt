/*
 * Has the shared logic object's display show the generic unknown-error message.
 */
package casa.keys.vault.logic

internal class NetworkUnknownErrorDisplay(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showUnknownError()
    }
}
