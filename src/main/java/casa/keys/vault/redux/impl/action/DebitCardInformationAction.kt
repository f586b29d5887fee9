/*
 * Wraps a DebitCardInfo value in a plain, unauthenticated action.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.DebitCardInfo
import casa.keys.vault.redux.Action

data class DebitCardInformationAction(
    val debitCardInfo: DebitCardInfo
) : Action() {
    /**
     * Uses Action's toString instead of the generated one that would list debitCardInfo.
     */
    override fun toString(): String {
        return super.toString()
    }
}
