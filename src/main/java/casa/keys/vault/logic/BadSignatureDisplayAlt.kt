/*
 * Has the shared logic object's display show the bad-signature error each time it is invoked.
 */
package casa.keys.vault.logic

internal class BadSignatureDisplayAlt(private val impl: TransactionSignaturesLogicImpl) {
    operator fun invoke() {
        impl.display.showBadSignatureError()
    }
}
