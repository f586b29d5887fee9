/*
 * Provides a vertical Conductor screen transition that keeps the parent's 250 ms slide but eases
 * it to a stop with a decelerating curve. Only the animator's interpolator is replaced.
 */
package casa.keys.vault.toolbox

import android.animation.Animator
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import com.bluelinelabs.conductor.changehandler.VerticalChangeHandler

class DecelerateChangeHandler : VerticalChangeHandler(ANIMATION_DURATION) {
    companion object {
        const val ANIMATION_DURATION = 250L
    }
    override fun getAnimator(container: ViewGroup, from: View?, to: View?, isPush: Boolean, toAddedToContainer: Boolean): Animator {
        val animator = super.getAnimator(container, from, to, isPush, toAddedToContainer)
        // The parent supplies the movement, and this only changes its easing.
        animator.interpolator = DecelerateInterpolator()
        return animator
    }
}
