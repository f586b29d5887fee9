/*
 * Starts the display's hardware-signature transition with the current transaction id and the
 * permission's signing user id.
 */
package casa.keys.vault.logic

import casa.keys.vault.model.DeviceGroup

class OnSelect4TransitionHwSig internal constructor(
    private val impl: TransactionSignaturesLogicImpl,
    private val signOnlyPermission: DeviceGroup.Permission
) {
    suspend operator fun invoke() = with(impl) {

        display.transitionHWSig(txId, signOnlyPermission.signingUserId)
    }
}
