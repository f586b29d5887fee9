package casa.keys.vault.view

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that supports setting and
 * replacing the shader with a gradient
 */
class GradientTextView(
        context: Context,
        attrs: AttributeSet
) : AppCompatTextView(context, attrs) {

    /**
     * Remake the shader and set it with the given colors
     * to where the text starts and ends
     */
    fun setGradient(vararg gradientColors: Int) {
        // The width is taken from the current text. Call again after the text changes.
        val textWidth = paint.measureText(text.toString())
        // The gradient runs diagonally to (width, textSize), with colors spaced evenly. CLAMP
        // holds the end colors beyond it.
        paint.shader = LinearGradient(0f, 0f, textWidth, textSize, gradientColors, null, Shader.TileMode.CLAMP)
    }
}
