/*
 * Conductor vertical change handler with a 250 ms transition that reuses the parent class's
 * animator and gives it an overshoot interpolator, so views spring slightly past their end
 * position.
 */
package casa.keys.vault.toolbox

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

class SpringVerticalChangeHandler :
    VerticalChangeHandler(250L) {
    override fun getAnimator(
        container: ViewGroup,
        from: View?,
        to: View?,
        isPush: Boolean,
        toAddedToContainer: Boolean,
    ): Animator {
        // apply changes only the interpolator on the parent's animator and returns that same
        // animator.
        return super.getAnimator(container, from, to, isPush, toAddedToContainer).apply {
            // Tension 1 overshoots less than the interpolator's default tension of 2.
            interpolator = OvershootInterpolator(1f)
        }
    }
}
