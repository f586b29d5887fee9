/*
 * Builds a pill-like button background from styled attributes, choosing hollow, solid or gradient
 * state drawables. The constructor sets resource colors as defaults and overwrites them from the
 * XML attributes when present. The background is not built there, because the corner radius
 * depends on the measured height. onMeasure rebuilds it on every measure pass, using
 * gradientDrawable for each state's shape. Color or orientation changes made after construction
 * therefore show up only at the next measure.
 */
package casa.keys.vault.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import casa.keys.vault.R

import org.jetbrains.anko.textColor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Button with a hollow, solid or gradient background whose corners
 * are shaped by the orientation attribute.
 */
@Suppress("DEPRECATION")
class AppButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    /**
     * 0 is hollow, 1 solid and 2 gradient in onMeasure; any other value leaves the existing
     * background untouched.
     */
    var fillType: Int = 0

    /**
     * The four solid colors are used only when fillType is 1.
     */
    var solidColorDefault: Int
    var solidColorClick: Int
    var solidColorDisabled: Int
    var solidColorInactive: Int

    /**
     * Used only when fillType is 0: the default color is the outline stroke, and the click color
     * fills the pressed shape.
     */
    var hollowColorDefault: Int
    var hollowColorClick: Int

    /**
     * Null when no attributes were given and -1 when the attribute is absent; gradientDrawable
     * rounds all corners in both cases.
     */
    var orientation: Int? = null


    /**
     * cornerRadii takes an x and a y radius per corner (top-left, top-right, bottom-right,
     * bottom-left), so each value is doubled; four arguments give the eight floats it requires,
     * e.g. (r, s, s, r) becomes [r, r, s, s, s, s, r, r].
     */
    private fun pairFloats(vararg elements: Float): FloatArray {
        val list = ArrayList<Float>()
        for (elem in elements) {
            val a = elem
            val b = elem
            list.add(a)
            list.add(b)
        }
        return list.toFloatArray()
    }


    init {
        solidColorDefault = ContextCompat.getColor(context, R.color.white_20p)
        solidColorClick = ContextCompat.getColor(context, R.color.white_30p)
        solidColorDisabled = ContextCompat.getColor(context, R.color.light_grey)
        solidColorInactive = ContextCompat.getColor(context, R.color.white_20p)

        hollowColorDefault = ContextCompat.getColor(context, R.color.white_20p)
        hollowColorClick = ContextCompat.getColor(context, R.color.white_30p)

        if (attrs != null) {
            // Attributes are read by index in R.styleable.AppButton: 0 fill type, 1–2 hollow
            // colors, 3 orientation, 4 text color and 5–8 solid colors.
            val attributesArray = context.obtainStyledAttributes(
                    attrs, R.styleable.AppButton, 0, 0)

            // See the styles file for examples
            fillType = attributesArray.getInt(0, 0)

            val solidColorDefaultAttr = attributesArray.
                getResourceId(5, R.color.white_20p)
            val solidColorClickAttr = attributesArray.
                getResourceId(6, R.color.white_30p)
            val solidColorDisabledAttr = attributesArray.
                getResourceId(7, R.color.light_grey)
            // -1 marks an absent inactive color, which then falls back to the default color's
            // resource, so the inactive state looks the same as the default one.
            val solidColorInactiveAttr = attributesArray.
                getResourceId(8, -1)
            val finalInactiveAttr : Int  =
                if (solidColorInactiveAttr == -1)
                    solidColorDefaultAttr
            else
                solidColorInactiveAttr

            solidColorDefault = ContextCompat.getColor(context, solidColorDefaultAttr)
            solidColorClick = ContextCompat.getColor(context, solidColorClickAttr)
            solidColorDisabled = ContextCompat.getColor(context, solidColorDisabledAttr)
            solidColorInactive = ContextCompat.getColor(context, finalInactiveAttr)

            val hollowColorDefaultAttr = attributesArray.
                getResourceId(1, R.color.white_20p)
            val hollowColorClickAttr = attributesArray.
                getResourceId(2, R.color.white_30p)

            hollowColorDefault = ContextCompat.getColor(context, hollowColorDefaultAttr)
            hollowColorClick = ContextCompat.getColor(context, hollowColorClickAttr)

            // Text color, letter spacing and all-caps are applied only inside this branch, so a
            // button created without attributes keeps the AppCompatButton text styling.
            val textColorAttr = attributesArray.
                    getResourceId(4, R.color.white)

            textColor = ContextCompat.getColor(context, textColorAttr)
            letterSpacing = 0.175F

            isAllCaps = true

            orientation = attributesArray.getInt(3, -1)

            // Every read must come before this point, because the array cannot be used once it is
            // recycled.
            attributesArray.recycle()
        }

        val gravity = Gravity.CENTER
        setGravity(gravity)
    }

    companion object {
        /**
         * Fraction of the full radius given to the tighter corners; for example, a 40px radius
         * gives 5px.
         */
        val ORIENTATION_PERCENT = 0.125F
        val logger: Logger = LoggerFactory.getLogger(AppButton::class.java)

        enum class FillType {
            Hollow,
            Solid,
            Gradient
        }
    }


    /**
     * Returns a fresh rectangle on each call, because each state needs its own instance to take a
     * separate color or stroke. Orientation 1 keeps the left corners fully round and tightens the
     * right ones, and orientation 2 does the reverse.
     */
    private fun gradientDrawable(radius: Int): GradientDrawable {
        val gdBackgroundFlatBottom = GradientDrawable()
        gdBackgroundFlatBottom.shape = GradientDrawable.RECTANGLE
        val radiusFloat = radius.toFloat()
        val radiusSmall = radiusFloat * ORIENTATION_PERCENT
        // Orientations 1 and 2 flatten two of the corners; anything else is fully rounded
        when(orientation) {
            1 -> gdBackgroundFlatBottom.
                    cornerRadii = pairFloats(radiusFloat, radiusSmall, radiusSmall, radiusFloat)
            2 -> gdBackgroundFlatBottom.
                    cornerRadii = pairFloats(radiusSmall, radiusFloat, radiusFloat, radiusSmall)
            else -> gdBackgroundFlatBottom.cornerRadius = radiusFloat
        }
        return gdBackgroundFlatBottom
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs first so that measuredHeight is valid for the radius.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Half the height makes the fully rounded ends semicircles; for example, a 96px height
        // gives a 48px radius.
        val radius = measuredHeight / 2
        when(fillType){
            0 -> {
                val gdDefaultBackground = gradientDrawable(radius)
                // The 4px fallback applies only when resources is null.
                val pixelSize = this.resources?.getDimensionPixelSize(R.dimen.app_button_default_hollow_stroke) ?: 4
                gdDefaultBackground.setStroke(pixelSize, hollowColorDefault)

                val gdClickBackground = gradientDrawable(radius)
                gdClickBackground.setColor(hollowColorClick)

                val states = StateListDrawable()
                // StateListDrawable uses the first state that matches, in the order added. The
                // empty array matches everything, so it must come last.
                states.addState(intArrayOf(android.R.attr.state_pressed), gdClickBackground) // pressed
                states.addState(intArrayOf(), gdDefaultBackground) // default

                setBackgroundDrawable(states)
            }
            1 -> {
                val gdDefaultBackground = gradientDrawable(radius)
                gdDefaultBackground.setColor(solidColorDefault)

                val gdClickBackground = gradientDrawable(radius)
                gdClickBackground.setColor(solidColorClick)

                val gdDisabledBackground = gradientDrawable(radius)
                gdDisabledBackground.setColor(solidColorDisabled)

                val gdInactiveBackground = gradientDrawable(radius)
                gdInactiveBackground.setColor(solidColorInactive)

                val states = StateListDrawable()
                states.addState(intArrayOf(android.R.attr.state_pressed), gdClickBackground) // pressed
                // Pressed wins over disabled, and disabled wins over not-activated. Views are not
                // activated unless isActivated is set, so an idle enabled button shows the
                // inactive color, and the default drawable appears only once the button is
                // activated.
                states.addState(intArrayOf(-android.R.attr.state_enabled), gdDisabledBackground) // disable
                states.addState(intArrayOf(-android.R.attr.state_activated), gdInactiveBackground) // inactive
                states.addState(intArrayOf(), gdDefaultBackground) // default

                setBackgroundDrawable(states)
            }
            2 -> {
                // The gradient fill uses fixed colors rather than the color attributes; the
                // pressed state is a solid fill of the second color.
                val orangeColors = intArrayOf(Color.parseColor("#5839f5"), Color.parseColor("#9469fe"))

                val gdDefault = gradientDrawable(radius)
                gdDefault.colors = orangeColors
                gdDefault.orientation = GradientDrawable.Orientation.LEFT_RIGHT

                val gdClickBackground = gradientDrawable(radius)
                gdClickBackground.setColor(Color.parseColor("#9469fe"))

                val states = StateListDrawable()
                states.addState(intArrayOf(android.R.attr.state_pressed), gdClickBackground)
                states.addState(intArrayOf(), gdDefault)

                setBackgroundDrawable(states)
            }
        }
    }

}
