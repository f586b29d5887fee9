package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * A banner across the top of the main screen.
 */
class NotificationBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Slides the banner up out of sight, then calls onHidden. The banner's visibility is left to
     * the caller.
     */
    fun hide(onHidden: () -> Unit) {
        animate().translationY(-height.toFloat())
            .setDuration(resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            .withEndAction {
                translationY = 0f
                onHidden()
            }
            .start()
    }
}
