/*
 * Moves the display to hardware-signature selection for this device group and the loaded
 * transaction.
 */
package casa.keys.vault.logic

class OnSelect4TransitionToHwSigSelect internal constructor(
    private val impl: TransactionSignaturesLogicImpl
) {
    suspend operator fun invoke() = with(impl) {
        // Does nothing and yields null while no transaction is loaded.
        transaction?.let {
            display.transitionToHWSigSelect(deviceGroupId, it)
        }
    }
}
