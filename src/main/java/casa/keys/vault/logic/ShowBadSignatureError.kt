/*
 * Asks the shared display to show the bad-signature error.
 */
package casa.keys.vault.logic

class ShowBadSignatureError internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {
    suspend operator fun invoke() = impl.display.showBadSignatureError()
}
