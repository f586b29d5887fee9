/*
 * Fallback path that asks the shared display for the unknown-error message.
 */
package casa.keys.vault.logic

class OnSelect4FallbackUnknownError internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {
    suspend operator fun invoke() = impl.display.showUnknownError()
}
