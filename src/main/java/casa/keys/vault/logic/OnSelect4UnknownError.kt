/*
 * Asks the shared display to show the unknown-error message.
 */
package casa.keys.vault.logic

class OnSelect4UnknownError internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {
    suspend operator fun invoke() = impl.display.showUnknownError()
}
