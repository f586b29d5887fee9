/*
 * Flips the target state of a shared transition state, so hidden controls animate in and shown
 * controls animate out.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.animation.core.MutableTransitionState

internal class ToggleControlsVisibility(private val controlsVisible: MutableTransitionState<Boolean>) : () -> Unit {
    override fun invoke() {
        controlsVisible.targetState = !controlsVisible.targetState
    }
}
