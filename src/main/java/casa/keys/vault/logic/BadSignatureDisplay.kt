/*
 * Forwards each call to the shared logic object's display, showing its bad-signature error.
 */
package casa.keys.vault.logic

internal class BadSignatureDisplay(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showBadSignatureError()
    }
}
