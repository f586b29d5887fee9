/*
 * Each invocation makes the shared logic object's display show its unknown error.
 */
package casa.keys.vault.logic

internal class UnknownErrorDisplay(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showUnknownError()
    }
}
