/*
 * Has the shared logic object's display show the unknown error when invoked.
 */
package casa.keys.vault.logic

internal class UnknownErrorDisplayAlt(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showUnknownError()
    }
}
