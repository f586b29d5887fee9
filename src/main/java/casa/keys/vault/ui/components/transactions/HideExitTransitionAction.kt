/*
 * Sets the exit transition visibility target to false, moving it toward hidden.
 */
package casa.keys.vault.ui.components.transactions

internal class HideExitTransitionAction(
    private val state: PayTxHistoryTransitionAnimationState
) : () -> Unit {
    override fun invoke() {
        state.exitTransitionVisibleState.targetState = false
    }
}
