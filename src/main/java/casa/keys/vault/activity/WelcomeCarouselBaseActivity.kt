/*
 * Base for step-by-step welcome carousels. Subclasses supply the page count and bottom-area
 * weight, may override the screen and step layouts, and call update() for each step. update()
 * inflates a fresh step view, fills it, sets the shared primary button's label, and crossfades it
 * in over the previous step inside contentRoot. onCreate empties contentRoot first, so the first
 * update fades in with nothing fading out.
 */
package casa.keys.vault.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import casa.keys.vault.R
import com.github.browep.dsdi.DependencySupplier
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

@DependencySupplier.HasInjectees
abstract class WelcomeCarouselBaseActivity: BaseActivity() {

    /**
     * Not changed in this class; update() shows its value as it stands in the page counter.
     */
    var currentIndex = 0

    protected val contentRoot: ViewGroup by lazy { findViewById<ViewGroup>(R.id.content_root) }
    private val animDuration: Long by lazy { resources.getInteger(R.integer.fade_animation_duration).toLong() }

    abstract val totalTutorialPages: Int
    abstract val bottomContentWeight: Float

    open val layout: Int get() = R.layout.activity_welcome_carousel
    open val stepLayout: Int get() = R.layout.partial_welcome_screen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)
        setStatusBarColor(R.color.purple_black_gradient_top)
        contentRoot.removeAllViews()
    }

    protected fun update(
        imageResourceId: Int,
        textResourceId: Int,
        headerResourceId: Int?,
        buttonTextRes: Int,
        extraTopPadding: Boolean = false,
        secondaryOnClick: View.OnClickListener? = null,
        secondaryTextResourceId: Int? = null
    ) {
        // Inflated without attaching, so that crossfade is the only place where steps are added to
        // contentRoot.
        val newContent = layoutInflater.inflate(stepLayout, contentRoot, false)
        newContent.findViewById<TextView>(R.id.tv_page_count).apply {
            // For example, index 2 with 5 total pages shows "2 / 5".
            text = "${currentIndex} / $totalTutorialPages"
        }
        if (headerResourceId == null) {
            newContent.findViewById<ImageView>(R.id.iv_header).setImageDrawable(null)
        } else {
            newContent.findViewById<ImageView>(R.id.iv_header).imageResource = headerResourceId
        }
        newContent.findViewById<ImageView>(casa.keymaster.R.id.image).imageResource = imageResourceId
        newContent.findViewById<TextView>(R.id.tv_body).textResource = textResourceId
        newContent.findViewById<View>(R.id.v_extra_padding).visibility = if (extraTopPadding) {
            View.VISIBLE
        } else {
            View.GONE
        }
        val btnSecondary = newContent.findViewById<Button>(R.id.btn_secondary)
        // The secondary button is shown only when both a listener and a text resource are given;
        // otherwise it is hidden.
        if (secondaryOnClick != null && secondaryTextResourceId != null) {
            btnSecondary.setOnClickListener(secondaryOnClick)
            btnSecondary.visibility = View.VISIBLE
            btnSecondary.textResource = secondaryTextResourceId
        } else {
            btnSecondary.visibility = View.GONE
        }

        val vgBottomContent = newContent.findViewById<ViewGroup>(R.id.vg_bottom_content)
        // The cast requires the bottom area's parent in the step layout to be a LinearLayout.
        val bottomContentLp = (vgBottomContent.layoutParams as LinearLayout.LayoutParams)
        bottomContentLp.weight = bottomContentWeight
        vgBottomContent.layoutParams = bottomContentLp

        // The primary button belongs to the activity layout rather than the step view, so only its
        // label changes from step to step.
        findViewById<TextView>(casa.keymaster.R.id.btn_primary).textResource = buttonTextRes

        // The last child is the step on screen now, or null on the first call when contentRoot is
        // empty.
        val currContent = contentRoot.getChildAt(contentRoot.childCount - 1)

        crossfade(newContent, currContent)
    }

    protected fun crossfade(inContent: View, outContent: View?) {
        // Fade the current content out, then hide and remove it.
        outContent?.let {
            it.animate()
                .alpha(0f)
                .setDuration(animDuration)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        outContent.visibility = View.GONE
                        // Removes the first child, which is the oldest step, since each new step
                        // is appended at the end.
                        contentRoot.removeViewAt(0)
                    }
                }).start()
        }



        // Appended last, so the new step draws above the one fading out and is found as the
        // current step by the next update().
        contentRoot.addView(inContent)

        // Set the content view to 0% opacity but visible, then fade it in
        inContent.alpha = 0f
        inContent.visibility = View.VISIBLE
        inContent.animate()
            .alpha(1f)
            .setDuration(animDuration)
            .setListener(null)
            .start()

    }
}
